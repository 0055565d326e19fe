/*
 * Maps each backend service to one base URL per environment and builds request URLs from those
 * bases. The Context overload of buildUrl resolves the environment with TGEnvironmentResolver and
 * passes the call to the environment overload. That overload gets the host from getBaseUrl,
 * removes one trailing slash, appends up to five optional path segments in a fixed order, and ends
 * with a locale query. getBaseUrl throws IllegalArgumentException when an entry has no URL for the
 * environment, but every entry here defines all three.
 */
package com.example.technogymapp

import android.content.Context
import java.util.Locale

/**
 * Each entry's map is fixed. If a new TGEnvironment value is added without adding it to every map,
 * getBaseUrl throws for that value.
 */
enum class TGBaseUrl(val baseUrls: Map<TGEnvironment, String>) {

    /**
     * Dev and Test point to the same host in this entry.
     */
    Pay(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://pay.fitcloud.example",
            TGEnvironment.Test to "https://pay-test.fitcloud.example",
            TGEnvironment.Dev to "https://pay-test.fitcloud.example",

            )
    ),

    Core(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://core.fitcloud.example",
            TGEnvironment.Test to "https://core-test.fitcloud.example",
            TGEnvironment.Dev to "https://core-dev.fitcloud.example"
        )
    ),

    Meet(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://meet.fitcloud.example",
            TGEnvironment.Test to "https://meet-test.fitcloud.example",
            TGEnvironment.Dev to "https://meet-dev.fitcloud.example",
        )
    ),

    Userdata(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://ud.fitcloud.example",
            TGEnvironment.Test to "https://ud-test.fitcloud.example",
            TGEnvironment.Dev to "https://ud-dev.fitcloud.example",
        )
    ),

    Thirdparties(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://thirdparties.fitcloud.example",
            TGEnvironment.Test to "https://thirdparties-test.fitcloud.example",
            TGEnvironment.Dev to "https://thirdparties-dev.fitcloud.example",
        )
    ),

    Api(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://api.fitcloud.example",
            TGEnvironment.Test to "https://api-test.fitcloud.example",
            TGEnvironment.Dev to "https://apidev.fitcloud.example",
        )
    ),

    Messenger(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://messenger.fitcloud.example",
            TGEnvironment.Test to "https://messenger-test.fitcloud.example",
            TGEnvironment.Dev to "https://messenger-dev.fitcloud.example",
        )
    ),

    Leaderboards(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://leaderboards.fitcloud.example",
            TGEnvironment.Test to "https://leaderboards-test.fitcloud.example",
            TGEnvironment.Dev to "https://leaderboardsdev.fitcloud.example",
        )
    ),

    /**
     * This is the only entry whose base includes a path and ends in a slash. buildUrl strips that
     * slash, so segments join as api/segment, and this entry shares its hosts with Cms.
     */
    Social(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://cms.fitcloud.example/api/",
            TGEnvironment.Test to "https://cms-test.fitcloud.example/api/",
            TGEnvironment.Dev to "https://cms-dev.fitcloud.example/api/",
        )
    ),

    Assessment(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://assessment.fitcloud.example",
            TGEnvironment.Test to "https://assessment-test.fitcloud.example",
            TGEnvironment.Dev to "https://assessmentdev.fitcloud.example",
        )
    ),

    Cms(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://cms.fitcloud.example",
            TGEnvironment.Test to "https://cms-test.fitcloud.example",
            TGEnvironment.Dev to "https://cms-dev.fitcloud.example",
        )
    ),

    /**
     * Its Dev base is the only one that names an explicit port.
     */
    Pro(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://pro.fitcloud.example",
            TGEnvironment.Test to "https://pro-test.fitcloud.example",
            TGEnvironment.Dev to "https://prodev.fitcloud.example:12443",
        )
    ),

    Service(
        baseUrls = mapOf(
            TGEnvironment.Prod to "https://services.fitcloud.example",
            TGEnvironment.Test to "https://services-test.fitcloud.example",
            TGEnvironment.Dev to "https://servicesdev.fitcloud.example",
        )
    );

    /**
     * Declares Exception for Java callers. Any failure from resolving the environment or from
     * getBaseUrl passes through unchanged.
     */
    @Throws(Exception::class)
    fun buildUrl(
        context: Context,
        method: String?,
        type: String?,
        apiVersion: String?,
        action: String?,
        iso3166: String?,
        locale: Locale = Locale.getDefault()
    ): String {
        return buildUrl(
            environment = TGEnvironmentResolver.resolve(context = context),
            method = method,
            type = type,
            apiVersion = apiVersion,
            action = action,
            iso3166 = iso3166,
            locale = locale,
        )
    }

    /**
     * Looks up the URL by enum key, and a missing key throws with this entry's name in the
     * message.
     */
    fun getBaseUrl(environment: TGEnvironment): String {
        return baseUrls[environment] ?: throw IllegalArgumentException(
            "Unable to find base url for $name",
        )
    }

    fun buildUrl(
        environment: TGEnvironment,
        method: String?,
        type: String?,
        apiVersion: String?,
        action: String?,
        iso3166: String?,
        locale: Locale = Locale.getDefault()
    ): String {

        val builder = StringBuilder()

        val baseUrl = getBaseUrl(environment = environment)
        // Only one trailing slash is removed, and the check reads the last character directly by
        // index.
        val baseUrlEndsWithSlash = baseUrl[baseUrl.length - 1] == '/'
        builder.append(if (baseUrlEndsWithSlash) baseUrl.substring(0, baseUrl.length - 1) else baseUrl)

        // Null segments are skipped, and the rest always keep the order method, type, apiVersion,
        // action, iso3166. For example, Core in Dev with method a, apiVersion v1, action b and the
        // others null gives the Core Dev base followed by /a/v1/b.
        if (method != null) builder.append("/$method")
        if (type != null) builder.append("/$type")
        if (apiVersion != null) builder.append("/$apiVersion")
        if (action != null) builder.append("/$action")
        if (iso3166 != null) builder.append("/$iso3166")

        // The locale query always ends the URL. Locale it_IT gives the suffix ?_c=it-IT, and a
        // locale with no country leaves a trailing hyphen, as in ?_c=en-.
        return builder.append("?_c=${locale.language}-${locale.country}").toString()
    }
}
