/*
 * Data record for one feed entry, which the feed screen turns into a tab using its id and name.
 * Instances order by seq ascending through compareTo, so sorting a list places lower seq values
 * first.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

public class FeedVideo implements Comparable {
    public int id;
    public String name;
    public int seq;
    public int status;
    public String updateDate;
    public String createDate;

    @Override
    public int compareTo(Object o) {
        // The raw Comparable takes Object, so passing any other type throws ClassCastException
        // here.
        FeedVideo f = (FeedVideo) o;
        return compareBySeq(f);
    }

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " seq:" + seq +
                " status:" + status + " updateDate:" + updateDate + " createDate:" + createDate;
    }

    public int compareBySeq(FeedVideo f) {
        if (seq == f.seq) {
            return 0;
        }
        // Comparing rather than subtracting avoids int overflow; for example, seq - f.seq with
        // large values of opposite sign would wrap and give the wrong sign.
        return seq > f.seq ? 1 : -1;
    }
}
