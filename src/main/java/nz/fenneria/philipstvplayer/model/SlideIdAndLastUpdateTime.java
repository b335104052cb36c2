/*
 * Pairs a slide ID with a last-update Date.
 */
package nz.fenneria.philipstvplayer.model;

import java.util.Date;

public class SlideIdAndLastUpdateTime {
    public int slideId;
    public Date lastUpdateTime;
}
