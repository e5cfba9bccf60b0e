/*
 * Implements Glide's request manager factory so that each lifecycle-bound manager Glide creates is
 * a GlideRequests. It is built from the same glide, lifecycle, tree node and context.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.valravan.videorecording.screenrecorder.GlideRequests;

/**
 * Written by Glide's annotation processor beside {@link GeneratedAppGlideModuleImpl}: every request
 * manager that Glide hands out is the app's {@link GlideRequests}.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            Context context) {
        // Each call builds a new instance, and the arguments pass through unchanged.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
