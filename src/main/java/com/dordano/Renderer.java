/*
 * Renders named Mustache templates into strings for a FlexibleFragment. Compiled templates are
 * kept in a static map shared by all instances until flushTemplateCache replaces it. render adds
 * common values to a clone of the data before running the template: app version, reachability
 * flags, offline status, signed-in user, a cache buster and asset aliases. Any rendering exception
 * is returned as the output text.
 */
package com.dordano;

import android.util.Log;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;

public class Renderer {
    FlexibleFragment flexibleFragment;
    static String TAG = "Dordano::Renderer";
    /**
     * Maps template names to compiled templates. Created by the first constructor call, so render
     * relies on a Renderer having been constructed.
     */
    static HashMap<String, Template> templateCache;

    public static void flushTemplateCache() {
        templateCache = new HashMap<>();
    }

    public Renderer(FlexibleFragment flexibleFragment) {
        this.flexibleFragment = flexibleFragment;

        if (templateCache == null) {
            templateCache = new HashMap<>();
        }
    }

    public String render(String templateName, MagicJsonObject templateData) {

        if (templateData == null)
            templateData = new MagicJsonObject();

        final AssetManager manager = new AssetManager(flexibleFragment.getApplication());

        Template tmpl = templateCache.get(templateName);
        if (tmpl == null) {
            long startTime = System.nanoTime();
            // The template is compiled as a partial include of its name, so the named asset and
            // any nested partials load through the same AssetManager loader. defaultValue("")
            // renders missing variables as empty, and emptyStringIsFalse makes "" count as false
            // in sections.
            tmpl = Mustache.compiler().withLoader(
                    new Mustache.TemplateLoader() {
                        public Reader getTemplate(String name) throws Exception {
                            InputStream stream = manager.getAssetStream(name);
                            return new BufferedReader(new InputStreamReader(stream));
                        }
                    })
                    .defaultValue("")
                    .emptyStringIsFalse(true)
                    .compile("{{>" + templateName + "}}");
            templateCache.put(templateName, tmpl);
            Log.v(TAG, "compiling " + templateName + " took " + ((System.nanoTime() - startTime) / 1000000) + "ms");

        }

        // The common keys are put on the result of clone() rather than on the argument itself.
        templateData = templateData.clone();
        templateData.put("partial_support", true);

        templateData.put("app_version", MyApplication.user_agent);
        templateData.put("isReachable", true);
        templateData.put("reachableClass", "is-online");
        templateData.put("tweeting_supported", false);
        templateData.put("twitter_app_installed", false);

        String offline_id = templateData.getString("offline_id", null);
        // is_offline is set only for data with a non-empty offline_id. It is true when that id is
        // in the application's saved offline set.
        if (offline_id != null && !offline_id.isEmpty()) {
            templateData.put("is_offline", flexibleFragment.getApplication().getOfflineEvents().contains(offline_id));
        }

        templateData.put("current_user", flexibleFragment.delegate.signedInAs);
        // Current time in milliseconds, so each render produces a different value.
        templateData.put("cache_buster", "" + (new Date()).getTime());

        MagicJsonObject aliases = new MagicJsonObject();
        for (String path : AssetManager.lookups.keys()) {
            aliases.put(path.replace(".", "_").replace("-", "_").replace("/", "_").replace("@", "_"),
                    AssetManager.lookups.getString(path, null));
        }
        templateData.put("alias", aliases);

        String s;
        try {
            long startTime = System.nanoTime();
            s = tmpl.execute(templateData);
            Log.v(TAG, "rendering " + templateName + " took " + ((System.nanoTime() - startTime) / 1000000) + "ms");
        } catch (Exception e) {
            Log.v(TAG, "render exception " + e);
            // The exception text replaces the page content, so callers always get a string back.
            s = e + "";
        }

        return s;
    }

}
