package com.prilano.library.data;

/** Data served by a Repository, with where it came from. */
public class RepositoryResult<T> {

    public final T data;
    public final DataType dataType;

    public RepositoryResult(T data, DataType dataType) {
        this.data = data;
        this.dataType = dataType;
    }
}
