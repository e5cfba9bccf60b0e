/*
 * Forwards each of Glide's module hooks to a single GlobalGlideConfig made in the constructor, so
 * options and component registration come from the app's own module. It also gives Glide a new
 * request manager factory each time it asks for one.
 */
package com.bumptech.glide;

import android.content.Context;

import com.valravan.videorecording.screenrecorder.GlobalGlideConfig;

import java.util.Collections;
import java.util.Set;

/**
 * The glue that Glide's annotation processor writes for the app's module: Glide loads this class
 * by name, applies {@link GlobalGlideConfig} through it and builds every request manager with
 * {@link GeneratedRequestManagerFactory}, so that {@code RecorderGlide.with(...)} gets the app's
 * GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlobalGlideConfig appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new GlobalGlideConfig();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide checks this to decide whether to also load modules declared in the manifest, so
        // the answer comes straight from the app's module.
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no library module from registration.
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
