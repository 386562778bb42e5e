/*
 * Declares four asynchronous mesh operations: convert, simplify, info and repair. Each returns a
 * CompletableFuture holding a MeshResult. For convert, simplify and repair the result wraps an
 * output File, and for info it wraps a MeshData report. Each operation also has an overload that
 * takes a timeout with its TimeUnit.
 */
package com.evlavio.cubicprints.worker.api.reporter.mesh;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.evlavio.cubicprints.worker.api.mesh.MeshResult;

public interface MeshService {
    CompletableFuture<MeshResult<File>> convert(File inputFile, File outputFile);

    CompletableFuture<MeshResult<File>> convert(File inputFile, File outputFile, Long timeout, TimeUnit timeUnit);

    CompletableFuture<MeshResult<File>> simplify(File inputFile, File outFile, Integer targetFaceCount);

    CompletableFuture<MeshResult<File>> simplify(File inputFile, File outFile, Integer targetFaceCount,
                                                 Long timeout, TimeUnit timeUnit);

    /**
     * The only operation with no output file; its result holds MeshData instead of a File.
     */
    CompletableFuture<MeshResult<MeshData>> info(File file);
    CompletableFuture<MeshResult<MeshData>> info(File inputFile, Long timeout, TimeUnit timeUnit);

    CompletableFuture<MeshResult<File>> repair(File inputFile, File outputFile);
    CompletableFuture<MeshResult<File>> repair(File inputFile, File outputFile, Long timeout, TimeUnit timeUnit);
}
