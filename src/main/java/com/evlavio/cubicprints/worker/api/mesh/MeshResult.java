package com.evlavio.cubicprints.worker.api.mesh;

/**
 * Outcome of a mesh operation: its status, its value (a File or a MeshData) and the error, if any.
 */
public class MeshResult<T> {
    public enum Status {
        Ok,
        InternalError,
        CantOpenMesh,
        FOpenFail,
        FileDoesNotExist,
        InvalidFile,
        UnexpectedEOF,
        FormatNotSupported,
        UnknownError,
        AbortedByUser,
        MeshError
    }

    public final Status status;
    public final T value;
    public final Throwable error;

    public MeshResult(Status status, T value, Throwable error) {
        this.status = status;
        this.value = value;
        this.error = error;
    }
}
