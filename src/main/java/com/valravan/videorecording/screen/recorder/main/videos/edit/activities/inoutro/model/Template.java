/*
 * Data holder for one intro or outro template: a type code, a display name, a sort position and,
 * for each of the horizontal and vertical layouts, an image URL plus a list of text elements.
 * TemplateParser fills these public fields and sorts lists of templates through compareTo, which
 * orders them by the order field alone.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model;

import java.util.List;

public class Template implements Comparable {
    /**
     * Set by TemplateParser to 0 for intro templates and 1 for outro templates.
     */
    public int templateType;
    public String templateName;
    public int order;

    public String hImageUrl;
    public List<TemplateElement> hElements;

    public String vImageUrl;
    public List<TemplateElement> vElements;

    @Override
    public int compareTo(Object another) {
        return compareOrder((Template) another);
    }

    @Override
    public String toString() {
        // Each element text stays null when its list is null and then prints as an empty string;
        // otherwise every element is followed by a newline.
        StringBuffer hElementStr = null;
        if (hElements != null) {
            hElementStr = new StringBuffer();
            for (TemplateElement element : hElements) {
                hElementStr.append(element.toString()).append("\n");
            }
        }
        StringBuffer vElementStr = null;
        if (vElements != null) {
            vElementStr = new StringBuffer();
            for (TemplateElement element : vElements) {
                vElementStr.append(element.toString()).append("\n");
            }
        }
        return "templateType:" + templateType
                +" templateName:" + templateName
                + " order:" + order
                + " hImageUrl:" + hImageUrl
                + " vImageUrl:" + vImageUrl
                + " hElements:" + (hElementStr == null ? "" : hElementStr)
                + " vElementStr:" + (vElementStr == null ? "" : vElementStr);
    }

    /**
     * Ascending by order, using comparisons rather than subtraction so extreme values cannot
     * overflow; for example order 2 against 5 gives -1. Equal orders give 0, and since
     * Collections.sort is stable such templates keep their input order.
     */
    public int compareOrder(Template anotherTemplate) {
        if (order == anotherTemplate.order) {
            return 0;
        } else if (order > anotherTemplate.order) {
            return 1;
        } else {
            return -1;
        }
    }
}
