package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates by this name: it holds the mapper of each module that
 * has data-binding layouts, here only com.prilano.radio.library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.prilano.radio.library.DataBinderMapperImpl());
    }
}
