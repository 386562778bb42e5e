package com.evlavio.cubicprints.worker.api.mesh;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Every operation is asynchronous. The returned CompletableFuture completes with a MeshResult,
 * which holds a File for convert, simplify, repair and computeThickness and a MeshData for info.
 * Callers therefore chain on the future or join it instead of reading a value directly.
 */
public interface MeshService {
	
	/**
	 * 
	 * @param inputFile the file to convert
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 */
	CompletableFuture<MeshResult<File>> convert(File inputFile, File outputFile);
	
	/**
	 * 
	 * @param inputFile the file to convert
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 * @param timeout the timeout to wait the conversion to complete, is aggregated with with timeUnit
	 * @param timeUnit the unit of timeout
	 */
	CompletableFuture<MeshResult<File>> convert(File inputFile, File outputFile, Long timeout, TimeUnit timeUnit);

	/**
	 * 
	 * @param inputFile the file to convert
	 * @param targetFaces the number of final faces (reduction is best-effort)
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 */
	CompletableFuture<MeshResult<File>> simplify(File inputFile, File outputFile, Integer targetFaces);

	/**
	 * 
	 * @param inputFile the file to convert
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 * @param targetFaces the number of final faces (reduction is best-effort)
	 * @param timeout the timeout to wait the conversion to complete, is aggregated with with timeUnit
	 * @param timeUnit the unit of timeout
	 */
	CompletableFuture<MeshResult<File>> simplify(File inputFile, File outputFile, Integer targetFaces, Long timeout, TimeUnit timeUnit);

	/**
	 * 
	 * @param inputFile of whom to get informations
	 */
	CompletableFuture<MeshResult<MeshData>> info(File inputFile);

	/**
	 * 
	 * @param inputFile of whom to get informations
	 * @param timeout the timeout to wait the conversion to complete, is aggregated with with timeUnit
	 * @param timeUnit the unit of timeout
	 */
	CompletableFuture<MeshResult<MeshData>> info(File inputFile, Long timeout, TimeUnit timeUnit);

	/**
	 * 
	 * @param inputFile the file to repair
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 */
	CompletableFuture<MeshResult<File>> repair(File inputFile, File outputFile);

	/**
	 * 
	 * @param inputFile the file to repair
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 * @param timeout the timeout to wait the conversion to complete, is aggregated with with timeUnit
	 * @param timeUnit the unit of timeout
	 */
	CompletableFuture<MeshResult<File>> repair(File inputFile, File outputFile, Long timeout, TimeUnit timeUnit);

	/**
	 * 
	 * @param inputFile the file to process
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 */
	CompletableFuture<MeshResult<File>> computeThickness(File inputFile, File outputFile);

	/**
	 * 
	 * @param inputFile the file to process
	 * @param outputFile the output file, is it a relative path the resulting file will be relative to the jar excecution folder
	 * @param timeout the timeout to wait the conversion to complete, is aggregated with with timeUnit
	 * @param timeUnit the unit of timeout
	 */
	CompletableFuture<MeshResult<File>> computeThickness(File inputFile, File outputFile, Long timeout, TimeUnit timeUnit);

}
