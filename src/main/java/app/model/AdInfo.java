/*
 * Serializable holder of four public values: one int and three strings.
 */
package app.model;

import java.io.Serializable;

public class AdInfo implements Serializable {
    private static final long serialVersionUID = -5689208529016538129L;

    public int coco;
    public String time;
    public String remain;
    public String ad_skip;
}
