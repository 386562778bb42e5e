/*
 * Holder for one thumbnail result; error, like every field, starts null.
 */
package com.evlavio.cubicprints.worker.api.reporter;

public class ThumbnailReport {
    public Long job_id;
    public Long product_id;
    public Long asset_id;
    public String thumbnail;

    public String error;
}
