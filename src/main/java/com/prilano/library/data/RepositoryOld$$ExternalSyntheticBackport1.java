/*
 * An empty final class with no fields or methods.
 */
package com.prilano.library.data;

public final class RepositoryOld$$ExternalSyntheticBackport1 {
}
