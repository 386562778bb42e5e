/*
 * Plain holder of public snake_case fields; renderings starts as an empty list, while the other
 * object fields start null.
 */
package com.evlavio.cubicprints.worker.api.reporter;

import java.util.ArrayList;
import java.util.List;

public class Report {
    public Long job_id;
    public Long product_id;
    public List<String> renderings = new ArrayList<>();
    public String error;
    public String converted;
    public String with_thickness;
    public double volume;
    public double xext, yext, zext;
}
