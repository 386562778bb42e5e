package com.evlavio.cubicprints.worker.api.reporter;

import java.util.List;

public class Progress {
    public Long job_id;
    public Long product_id;
    public String state;
    /**
     * The check's MODEL_* keys, if any.
     */
    public List<String> messages;
}
