/*
 * Models an IP camera device. It builds pan command URLs by putting the internal or public address
 * into a template, and it caches a snapshot bitmap along with the time it was requested.
 * getSnapshotAsync asks the device manager for an image at most once per 120 seconds and keeps the
 * caller's callback in nextCallback; setSnapshot stores the bitmap that arrives and fires that
 * callback once. getLongStatus reads the same state to describe the snapshot's age and whether a
 * refresh is pending.
 */
package com.obvotix.ha;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CameraDevice extends HaDevice {
    String liveStreamUrl;
    String ipAddress;
    public String publicIpAddress;
    public String panLeftUrl;
    public String panLeftStopUrl;
    public String panRightUrl;
    public String panRightStopUrl;
    public String panUpUrl;
    public String panUpStopUrl;
    public String panDownUrl;
    public String panDownStopUrl;
    public String liveStreamExternalUrl;
    /**
     * Picks the address the pan getters put into their URL templates: ipAddress when true, which
     * the constructor sets, and publicIpAddress when false.
     */
    public boolean isUsingInternal;
    Bitmap snapshot;
    /**
     * Time the last snapshot was requested, not when it arrived; it is null until the first
     * request, and a null value forces a fetch.
     */
    Date snapShotAge;
    /**
     * The single pending callback for the outstanding request. Several waiters are chained into
     * one wrapper, and setSnapshot clears it after firing.
     */
    ISnapShotCompleted nextCallback;

    public CameraDevice() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        isUsingInternal = true;
    }
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLiveStreamUrl() {
        return liveStreamUrl;
    }

    public void setLiveStreamUrl(String liveStreamUrl) {
        this.liveStreamUrl = liveStreamUrl;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    /**
     * Replaces every "{0}" in the template with the address picked by isUsingInternal. Both the
     * template and that address must be non-null, or String.replace throws NullPointerException.
     * The other pan getters below work the same way.
     */
    public String getPanDownStopUrl() {
        return panDownStopUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanDownStopUrl(String panDownStopUrl) {
        this.panDownStopUrl = panDownStopUrl;
    }

    public String getPanDownUrl() {
        return panDownUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanDownUrl(String panDownUrl) {
        this.panDownUrl = panDownUrl;
    }

    public String getPanLeftStopUrl() {
        return panLeftStopUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanLeftStopUrl(String panLeftStopUrl) {
        this.panLeftStopUrl = panLeftStopUrl;
    }

    public String getPanLeftUrl() {
        return panLeftUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanLeftUrl(String panLeftUrl) {
        this.panLeftUrl = panLeftUrl;
    }

    public String getPanRightStopUrl() {
        return panRightStopUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanRightStopUrl(String panRightStopUrl) {
        this.panRightStopUrl = panRightStopUrl;
    }

    public String getPanRightUrl() {
        return panRightUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanRightUrl(String panRightUrl) {
        this.panRightUrl = panRightUrl;
    }

    public String getPanUpStopUrl() {
        return panUpStopUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanUpStopUrl(String panUpStopUrl) {
        this.panUpStopUrl = panUpStopUrl;
    }

    public String getPanUpUrl() {
        return panUpUrl.replace("{0}", (isUsingInternal) ? ipAddress : publicIpAddress);
    }

    public void setPanUpUrl(String panUpUrl) {
        this.panUpUrl = panUpUrl;
    }

    /**
     * Because snapShotAge is stamped when the request is made, the age shown counts from the
     * request. At minute resolution a 30-second-old snapshot formats as "0 minutes ago", which is
     * shown as "just now" instead.
     */
    public String getLongStatus(Context context) {
        String s;
        if (snapshot == null) {
            s = "Waiting for snapshot...";
        } else {
            String timeAgo = DateUtils.getRelativeTimeSpanString(snapShotAge.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, 0).toString();
            if (timeAgo.equals("0 minutes ago"))
                timeAgo = "just now";
            String refreshText = "";
            // A non-null nextCallback means a snapshot request is still unanswered.
            if (nextCallback != null)
                refreshText = "; Waiting for refreshed image...";
            s = "Snapshot from " + timeAgo + refreshText;

        }
        return s;
    }

    /**
     * Fetches a new snapshot only when none was requested yet or the last request is over 120
     * seconds old; otherwise the cached bitmap is returned at once, or, while none has arrived,
     * the callback waits for the one requested, after any callback already waiting for it.
     */
    public void getSnapshotAsync(final ISnapShotCompleted callback) {
        // The previous waiter is kept so it can be restored or chained below, because the next
        // assignment overwrites the slot before any branch is chosen.
        final ISnapShotCompleted earlier = nextCallback;
        nextCallback = callback;
        Date targetDate = null;
        // Example: a request stamped at t=0s gives a target of t=120s, so a call at t=90s uses the
        // cache, while a call at t=121s fetches again.
        if (snapShotAge != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(snapShotAge);
            cal.add(Calendar.SECOND, 120);
            targetDate = cal.getTime();
        }
        if (snapShotAge == null || targetDate == null || new Date().after(targetDate)) {
            // The callback is kept in nextCallback and fired later by setSnapshot. Callbacks still
            // waiting on an older, unanswered request are dropped.
            HaDeviceManager.getDeviceManager().getCameraSnapshotAsync(getDeviceId());
            // Stamped at request time, not arrival, so repeated calls within 120 seconds do not
            // request again.
            snapShotAge = new Date();
        } else if (snapshot != null) {
            callback.snapshotUpdated(this.snapshot);
            // The new callback was answered straight away, so the slot goes back to whoever was
            // waiting before.
            nextCallback = earlier;
        } else if (earlier != null) {
            nextCallback = new ISnapShotCompleted() {
                public void snapshotUpdated(Bitmap image) {
                    earlier.snapshotUpdated(image);
                    callback.snapshotUpdated(image);
                }
            };
        }
    }

    /**
     * Stores the image even when no one is waiting and leaves snapShotAge unchanged. Clearing
     * nextCallback after firing makes each waiter run only once and ends the pending state that
     * getLongStatus reports.
     */
    public void setSnapshot(Bitmap image) {
        this.snapshot = image;
        if (nextCallback != null) {
            nextCallback.snapshotUpdated(this.snapshot);
            nextCallback = null;
        }
    }

    public interface ISnapShotCompleted {
        public void snapshotUpdated(Bitmap image);
    }
}
