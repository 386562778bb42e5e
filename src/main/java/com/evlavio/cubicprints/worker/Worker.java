/*
 * Runs the print worker: main loads a properties file, create builds the queue, storage, mesh,
 * render, image and report services from it, and runOnce is then called forever. Each task's JSON
 * becomes a Job, and a non-null asset_id sends it to thumbnailJob, otherwise to modelJob. Both
 * jobs run in their own temporary folder, send progress before their steps and end with one
 * report. A JobError becomes the report's error key, while any other exception reaches runOnce,
 * which rejects the task.
 */
package com.evlavio.cubicprints.worker;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.evlavio.cubicprints.image.api.ImageResult;
import com.evlavio.cubicprints.image.api.ImageService;
import com.evlavio.cubicprints.worker.api.mesh.MeshData;
import com.evlavio.cubicprints.worker.api.mesh.MeshResult;
import com.evlavio.cubicprints.worker.api.mesh.MeshService;
import com.evlavio.cubicprints.worker.api.reporter.MessageKeys;
import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.Report;
import com.evlavio.cubicprints.worker.api.reporter.ReportService;
import com.evlavio.cubicprints.worker.api.reporter.ThumbnailReport;
import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.StorageService;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceFacade;
import com.evlavio.cubicprints.worker.api.storage.Upload;
import com.evlavio.cubicprints.worker.api.tasks.Task;
import com.evlavio.cubicprints.worker.api.tasks.TaskService;
import com.evlavio.cubicprints.worker.image.imagemagick.ImageMagickImageService;
import com.evlavio.cubicprints.worker.mesh.meshtool.MeshtoolMeshService;
import com.evlavio.cubicprints.worker.render.gl4.GL4RenderService;
import com.evlavio.cubicprints.worker.render.gl4.GL4RenderServiceOptions;
import com.evlavio.cubicprints.worker.render.p5.P5RenderService;
import com.evlavio.cubicprints.worker.render.p5.P5RenderServiceOptions;
import com.evlavio.cubicprints.worker.render.p5.RenderService;
import com.evlavio.cubicprints.worker.reporter.http.MainReportService;
import com.evlavio.cubicprints.worker.reporter.http.MainThumbnailReportService;
import com.evlavio.cubicprints.worker.storage.awss3.AwsS3StorageService;
import com.evlavio.cubicprints.worker.storage.fs.LocalFilesystemStorageService;
import com.evlavio.cubicprints.worker.storage.thingiverse.ThingiverseStorageService;
import com.evlavio.cubicprints.worker.tasks.spring.ampq.SpringTaskService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;

/**
 * The worker's start: creates the services from its settings file (the first argument), then takes
 * tasks from RabbitMQ forever and runs each one's model or thumbnail job.
 */
public class Worker {
    private static final Logger LOG = LoggerFactory.getLogger(Worker.class);

    /** A task's JSON; a thumbnail task also carries asset_id. */
    public static class Job {
        public Long job_id;
        public Long product_id;
        /**
         * A non-null value here is the only thing that selects the thumbnail job in runOnce.
         */
        public Long asset_id;
        /**
         * Passed unchanged to the storage facade's download.
         */
        public String source;
    }

    /** Ends a job with a MessageKeys error key. */
    private static class JobError extends Exception {
        /**
         * The key is the exception message; modelJob and thumbnailJob copy getMessage() into
         * report.error.
         */
        JobError(String key) {
            super(key);
        }
    }

    private final TaskService<Task> tasks;
    private final StorageService storage;
    private final MeshService mesh;
    private final RenderService render;
    private final ImageService images;
    private final ReportService<Report, Progress> reports;
    private final ReportService<ThumbnailReport, Progress> thumbnailReports;
    private final Properties settings;
    /**
     * Unknown JSON properties are ignored, so extra fields in a task do not make it unreadable.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public Worker(TaskService<Task> tasks, StorageService storage, MeshService mesh, RenderService render,
                  ImageService images, ReportService<Report, Progress> reports,
                  ReportService<ThumbnailReport, Progress> thumbnailReports, Properties settings) {
        this.tasks = tasks;
        this.storage = storage;
        this.mesh = mesh;
        this.render = render;
        this.images = images;
        this.reports = reports;
        this.thumbnailReports = thumbnailReports;
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // With no argument, args[0] throws before any service is built.
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        Worker worker = create(settings);
        // The loop never exits on its own; only an exception escaping runOnce ends main.
        while (true) {
            worker.runOnce();
        }
    }

    /** The real services, joined as the settings say. */
    public static Worker create(Properties s) {
        // One cached pool is shared by the mesh service and either render service.
        ExecutorService executor = Executors.newCachedThreadPool();

        // A missing port setting makes parseInt throw, so create fails before any task is taken.
        CachingConnectionFactory cf = new CachingConnectionFactory(s.getProperty("rabbitmq.host"),
                Integer.parseInt(s.getProperty("rabbitmq.port")));
        cf.setUsername(s.getProperty("rabbitmq.user"));
        cf.setPassword(s.getProperty("rabbitmq.password"));
        SpringTaskService tasks = new SpringTaskService(s.getProperty("rabbitmq.queue"), cf);

        StorageService store;
        // Any other value, including no value, selects the local filesystem under fs.root.
        if ("s3".equals(s.getProperty("storage"))) {
            // The S3 client uses the configured endpoint and region with path-style access and
            // fixed credentials from the settings.
            store = new AwsS3StorageService(TransferManagerBuilder.standard().withS3Client(AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                            s.getProperty("s3.endpoint"), s.getProperty("s3.region")))
                    .withPathStyleAccessEnabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                            s.getProperty("s3.accessKey"), s.getProperty("s3.secretKey"))))
                    .build()).build(), s.getProperty("s3.bucket"), s.getProperty("storage.subfolder"), new Random());
        } else {
            store = new LocalFilesystemStorageService(new File(s.getProperty("fs.root")),
                    s.getProperty("storage.subfolder"), new Random());
        }
        // The facade receives both the chosen store and the Thingiverse service, and the chosen
        // store is also passed on its own as the second argument.
        StorageService storage = new StorageServiceFacade(List.of(store, new ThingiverseStorageService()), store);

        MeshService mesh = new MeshtoolMeshService(executor, s.getProperty("meshtool.path"), s.getProperty("meshtool.version"));

        RenderService render;
        // Only the exact value "gl4" selects GL4; anything else builds the P5 service from the
        // p5.* settings.
        if ("gl4".equals(s.getProperty("render"))) {
            render = new GL4RenderService(executor, new GL4RenderServiceOptions(
                    Integer.parseInt(s.getProperty("gl4.width")), Integer.parseInt(s.getProperty("gl4.height")),
                    false, s.getProperty("gl4.format")));
        } else {
            render = new P5RenderService(new P5RenderServiceOptions(executor, s.getProperty("p5.size"),
                    s.getProperty("p5.mode"), s.getProperty("p5.faces"), s.getProperty("p5.format"),
                    s.getProperty("p5.jar"), s.getProperty("p5.command")));
        }

        // Both report services post to the same webapp.host.
        MainReportService.Options reportOptions = new MainReportService.Options();
        reportOptions.webAppHost = s.getProperty("webapp.host");
        MainThumbnailReportService.Options thumbnailOptions = new MainThumbnailReportService.Options();
        thumbnailOptions.webAppHost = s.getProperty("webapp.host");

        return new Worker(tasks, storage, mesh, render, new ImageMagickImageService(),
                new MainReportService(reportOptions), new MainThumbnailReportService(thumbnailOptions), s);
    }

    /**
     * Takes one task and runs its job in a fresh work folder: ack when its report was sent, cancel
     * when its JSON cannot be read, reject when the job failed before its report could be sent.
     */
    public void runOnce() throws InterruptedException {
        Task task = tasks.take();
        Job job;
        try {
            // A task whose JSON cannot be parsed is cancelled rather than rejected, and no work
            // folder is made.
            job = mapper.readValue(task.message, Job.class);
        } catch (Exception ex) {
            LOG.error("Unreadable task {}: {}", task.message, ex.getMessage());
            tasks.cancel(task);
            return;
        }
        // Stays null if folder creation fails; FileUtils.deleteQuietly does nothing for null.
        File dir = null;
        try {
            File workDir = new File(settings.getProperty("work.dir"));
            // The mkdirs result is ignored; if the folder still cannot be used,
            // createTempDirectory throws and the task is rejected.
            workDir.mkdirs();
            // For job_id 42 the folder is "job-42-" plus a random suffix; a missing job_id gives
            // "job-null-".
            dir = Files.createTempDirectory(workDir.toPath(), "job-" + job.job_id + "-").toFile();
            if (null != job.asset_id) {
                thumbnailJob(job, dir);
            } else {
                modelJob(job, dir);
            }
            // Reached after the job's final report call returned, including jobs that ended with a
            // JobError key.
            tasks.ack(task);
        } catch (Exception ex) {
            LOG.error("Job {} failed before its report was sent", job.job_id, ex);
            tasks.reject(task);
        } finally {
            // Runs after ack or reject, so the folder is removed whatever the outcome.
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Steps in order: download, mesh check, convert and upload, simplify, render and upload
     * images, thickness and upload; each starts with a progress message.
     */
    void modelJob(Job job, File dir) throws Exception {
        Report report = new Report();
        report.job_id = job.job_id;
        report.product_id = job.product_id;
        // On a JobError the report still goes out with whatever fields were filled before the
        // failing step, e.g. the converted path when simplifying fails.
        try {
            progress(reports, job, MessageKeys.PROGRESS_STATE_DOWNLOAD, null);
            File model = download(job.source, dir);

            progress(reports, job, MessageKeys.PROGRESS_STATE_CHECK, null);
            // join() waits for the mesh tool; a MeshError status here maps to ERROR_MESH_INFO.
            MeshData data = meshValue(mesh.info(model).join(), MessageKeys.ERROR_MESH_INFO);
            progress(reports, job, MessageKeys.PROGRESS_STATE_CHECK_COMPLETE, null);
            List<String> messages = checkMessages(data);
            // Only keys whose text contains ".error." stop the job; the rest are sent as messages
            // in the check progress and the job goes on.
            String error = messages.stream().filter(m -> m.contains(".error.")).findFirst().orElse(null);
            // The whole list, possibly empty, goes with either the passed or the failed state.
            progress(reports, job, null == error ? MessageKeys.PROGRESS_STATE_CHECK_PASSED
                    : MessageKeys.PROGRESS_STATE_CHECK_FAIL, messages);
            if (null != error) {
                throw new JobError(error);
            }
            report.volume = data.volume;
            // Extents are max minus min per axis, e.g. bboxmin[0] = -5 and bboxmax[0] = 15 give
            // xext 20.
            report.xext = data.bboxmax[0] - data.bboxmin[0];
            report.yext = data.bboxmax[1] - data.bboxmin[1];
            report.zext = data.bboxmax[2] - data.bboxmin[2];

            // For "part.obj" this gives "part.stl"; the converted, preview and thickness files
            // share this name in separate subfolders.
            String name = FilenameUtils.getBaseName(model.getName()) + ".stl";
            progress(reports, job, MessageKeys.PROGRESS_STATE_CONVERT, null);
            File converted = meshValue(mesh.convert(model, new File(dir, "converted/" + name)).join(),
                    MessageKeys.ERROR_MESH_CONVERT);
            progress(reports, job, MessageKeys.PROGRESS_STATE_CONVERTED_UPLOAD, null);
            report.converted = upload(converted);

            progress(reports, job, MessageKeys.PROGRESS_STATE_SIMPLIFY, null);
            // A missing preview.faces setting makes Integer.valueOf throw, which is not a
            // JobError, so the task is rejected without a report.
            File preview = meshValue(mesh.simplify(converted, new File(dir, "preview/" + name),
                    Integer.valueOf(settings.getProperty("preview.faces"))).join(), MessageKeys.ERROR_MESH_SIMPLIFY);
            progress(reports, job, MessageKeys.PROGRESS_STATE_RENDER, null);
            File renderDir = new File(dir, "renderings");
            // The renderer writes into this folder, so it must exist before render is called.
            renderDir.mkdirs();
            List<File> renderings;
            // Only a RuntimeException is turned into ERROR_INTERNAL; checked exceptions from get()
            // reach runOnce.
            try {
                renderings = render.render(preview, renderDir).get();
            } catch (RuntimeException ex) {
                LOG.error("Render failed", ex);
                throw new JobError(MessageKeys.ERROR_INTERNAL);
            }
            progress(reports, job, MessageKeys.PROGRESS_STATE_PREVIEW_UPLOAD, null);
            // Images are uploaded in the order the renderer listed them; the first failed upload
            // ends the job with ERROR_INTERNAL.
            for (File rendering : renderings) {
                report.renderings.add(upload(rendering));
            }
            progress(reports, job, MessageKeys.PROGRESS_STATE_PREVIEW_UPLOAD_COMPLETE, null);

            progress(reports, job, MessageKeys.PROGRESS_STATE_THICKNESS, null);
            // Thickness is computed from the converted mesh, not the preview, and its MeshError
            // maps to ERROR_UNKNOWN.
            File thickness = meshValue(mesh.computeThickness(converted, new File(dir, "thickness/" + name)).join(),
                    MessageKeys.ERROR_UNKNOWN);
            progress(reports, job, MessageKeys.PROGRESS_STATE_THICKNESS_UPLOAD, null);
            report.with_thickness = upload(thickness);
            progress(reports, job, MessageKeys.PROGRESS_STATE_COMPLETE, null);
        } catch (JobError ex) {
            report.error = ex.getMessage();
        }
        // Sent on success and after a JobError alike; if sending throws, runOnce rejects the task.
        reports.report(report);
    }

    /**
     * Downloads the source, scales it to the configured thumbnail size and uploads it, with
     * progress only at download and completion.
     */
    void thumbnailJob(Job job, File dir) throws Exception {
        ThumbnailReport report = new ThumbnailReport();
        report.job_id = job.job_id;
        report.product_id = job.product_id;
        report.asset_id = job.asset_id;
        try {
            progress(thumbnailReports, job, MessageKeys.PROGRESS_STATE_DOWNLOAD, null);
            File source = download(job.source, dir);
            ImageService.ThumbnailOptions options = new ImageService.ThumbnailOptions();
            options.width = Integer.valueOf(settings.getProperty("thumbnail.width"));
            options.height = Integer.valueOf(settings.getProperty("thumbnail.height"));
            // The thumbnail keeps the source's file name, so it is written to its own subfolder.
            File thumbnail = new File(new File(dir, "thumbnail"), source.getName());
            thumbnail.getParentFile().mkdirs();
            // ImageError maps to ERROR_INVALID_FILE; every other non-Ok status maps to
            // ERROR_INTERNAL.
            ImageResult.Status status = images.thumbnail(source, thumbnail, options).get();
            if (ImageResult.Status.ImageError == status) {
                throw new JobError(MessageKeys.ERROR_INVALID_FILE);
            } else if (ImageResult.Status.Ok != status) {
                throw new JobError(MessageKeys.ERROR_INTERNAL);
            }
            report.thumbnail = upload(thumbnail);
            progress(thumbnailReports, job, MessageKeys.PROGRESS_STATE_COMPLETE, null);
        } catch (JobError ex) {
            report.error = ex.getMessage();
        }
        thumbnailReports.report(report);
    }

    /**
     * Works for both report services, since only their Progress type is used; messages is null for
     * every state except the check result.
     */
    private static void progress(ReportService<?, Progress> reporter, Job job, String state, List<String> messages)
            throws Exception {
        Progress progress = new Progress();
        progress.job_id = job.job_id;
        progress.product_id = job.product_id;
        progress.state = state;
        progress.messages = messages;
        reporter.progress(progress);
    }

    private File download(String source, File dir) throws Exception {
        Download download = storage.download(source, dir);
        // Blocks until the transfer finishes, so the status read below is final.
        download.waitForCompletion();
        // NotFound gives ERROR_FILE_NOT_FOUND; any other non-Ok status gives ERROR_INTERNAL.
        if (Download.Status.NotFound == download.getStatus()) {
            throw new JobError(MessageKeys.ERROR_FILE_NOT_FOUND);
        } else if (Download.Status.Ok != download.getStatus()) {
            throw new JobError(MessageKeys.ERROR_INTERNAL);
        }
        return download.getFile();
    }

    private String upload(File file) throws Exception {
        // Headers are added only when their setting exists, so with neither setting the map is
        // empty.
        Map<String, Object> options = new HashMap<>();
        if (null != settings.getProperty("upload.cacheControl")) {
            options.put("Cache-Control", settings.getProperty("upload.cacheControl"));
        }
        if (null != settings.getProperty("upload.accessControl")) {
            options.put("Access-Control", settings.getProperty("upload.accessControl"));
        }
        // The returned storage path is what the report records for the file.
        Upload upload = storage.upload(file, options);
        upload.waitForCompletion();
        if (Upload.Status.Ok != upload.getStatus()) {
            throw new JobError(MessageKeys.ERROR_INTERNAL);
        }
        return upload.getStoragePath();
    }

    /** The result's value, or a JobError with the status's key; MeshError gives the step's key. */
    private static <T> T meshValue(MeshResult<T> result, String meshErrorKey) throws JobError {
        // Statuses without a case of their own, such as InternalError, fall to default and give
        // ERROR_INTERNAL.
        switch (result.status) {
            case Ok:
                return result.value;
            case CantOpenMesh:
                throw new JobError(MessageKeys.ERROR_CANT_OPEN);
            case FOpenFail:
                throw new JobError(MessageKeys.ERROR_FOPEN_FAIL);
            case FileDoesNotExist:
                throw new JobError(MessageKeys.ERROR_FILE_DOES_NOT_EXIST);
            case InvalidFile:
                throw new JobError(MessageKeys.ERROR_INVALID_FILE);
            case UnexpectedEOF:
                throw new JobError(MessageKeys.ERROR_UNEXPECTED_EOF);
            case FormatNotSupported:
                throw new JobError(MessageKeys.ERROR_FORMAT_NOT_SUPPORTED);
            case UnknownError:
                throw new JobError(MessageKeys.ERROR_UNKNOWN);
            case AbortedByUser:
                throw new JobError(MessageKeys.ERROR_ABORTED);
            // MeshError is the only status whose key depends on the step, e.g. ERROR_MESH_CONVERT
            // for conversion.
            case MeshError:
                throw new JobError(meshErrorKey);
            default:
                throw new JobError(MessageKeys.ERROR_INTERNAL);
        }
    }

    /** The MODEL_* keys that the check's data calls for, in MessageKeys' order. */
    private static List<String> checkMessages(MeshData data) {
        // An empty list means every check passed; a volume of exactly 0 is not flagged, only a
        // negative one.
        List<String> messages = new ArrayList<>();
        if (!data.isFaceManifold) messages.add(MessageKeys.MODEL_NOT_FACE_MANIFOLD);
        if (!data.isVertexManifold) messages.add(MessageKeys.MODEL_NOT_VERTEX_MANIFOLD);
        if (!data.isOriented) messages.add(MessageKeys.MODEL_NOT_ORIENTED);
        if (!data.isOrientable) messages.add(MessageKeys.MODEL_NOT_ORIENTABLE);
        if (data.volume < 0) messages.add(MessageKeys.MODEL_NEGATIVE_VOLUME);
        return messages;
    }
}
