/*
 * Collects the fixed strings the app needs to talk to its backend: site URLs, endpoint URLs built
 * by joining paths onto a shared base, the JSON key names read from each endpoint's replies, and
 * query-parameter fragments to append to those URLs. Every constant is static final, so the
 * endpoints are formed when the class loads, and a change to _BASEURL moves each URL derived from
 * it. Callers build a request by joining an endpoint with one "?" fragment followed by any number
 * of "&" fragments.
 */
package com.garlelor.andronewsapp.config;

public class DataSource {
    /**
     * Root of the derived URLs: _DATAFETCHURL, _IMAGEURL and everything built on those start with
     * this value.
     */
    public static final String _BASEURL = "http://www.site-alpha.example";
    public static final String _OFFICIALURL = "http://www.site-beta.example";
    public static final String _DATAFETCHURL = _BASEURL + "/datafetch";
    public static final String _IMAGEURL = _BASEURL + "/images";
    /**
     * Banner images sit two levels under _IMAGEURL, and each banner constant adds a file name to
     * this folder; for example, _BANNEROFFICIALWEB is _BASEURL followed by
     * /images/mobile/android/banner_news_detail_slide_1.png.
     */
    public static final String _BANNERURL = _IMAGEURL + "/mobile/android";
    public static final String _BANNEROFFICIALWEB = _BANNERURL + "/banner_news_detail_slide_1.png";
    public static final String _BANNERREALACCOUNT = _BANNERURL + "/banner_news_detail_slide_3.png";
    public static final String _BANNERDEMOACCOUNT = _BANNERURL + "/banner_news_detail_slide_2.png";
    public static final String _THUMBURL = _IMAGEURL + "/thumbs";
    /**
     * Endpoint scripts, each a path under _DATAFETCHURL; the query string is left to the caller.
     */
    public static final String _HEADLINEBANNER = _DATAFETCHURL + "/headlinebanner.php";
    public static final String _CATEGORIES = _DATAFETCHURL + "/categories.php";
    public static final String _POPULARARTICLES = _DATAFETCHURL + "/populars.php";
    public static final String _HEADLINEARTICLES = _DATAFETCHURL + "/headlines.php";
    public static final String _RELATEDARTICLES = _DATAFETCHURL + "/relateds.php";
    public static final String _RELATEDARTICLES2 = _DATAFETCHURL + "/relateds2.php";
    public static final String _CATEGORIESARTICLES = _DATAFETCHURL + "/articles.php";
    public static final String _CATEGORIESARTICLES2 = _DATAFETCHURL + "/articles2.php";
    public static final String _CATEGORIESARTICLESSEARCH = _DATAFETCHURL + "/search.php";
    public static final String _CATEGORIESARTICLESCHECK = _DATAFETCHURL + "/update.php";
    public static final String _CATEGORIESARTICLE = _DATAFETCHURL + "/article.php";
    public static final String _HISTORYHEADLINEARTICLES = _DATAFETCHURL + "/headlinesScrollHistory.php";
    public static final String _HISTORYPOPULARARTICLES = _DATAFETCHURL + "/popularsScrollHistory.php";

    public static final String _GLOBAL_RESEARCH = _DATAFETCHURL + "/globalResearchScrollHistory.php";

    public static final String _MARKETFACT = _DATAFETCHURL + "/marketFactScrollHistory.php";
    /**
     * Key names in the JSON returned by _MARKETFACT. Several groups reuse the same key text, such
     * as "id" and "title", so each group only has meaning against its own endpoint.
     */
    public static final String _MARKETFACT_API_ID = "id";
    public static final String _MARKETFACT_API_TITLE = "title";
    public static final String _MARKETFACT_API_URL = "magazinefilepdf";
    public static final String _MARKETFACT_API_PUBLISH_DATE = "date_modified";

    public static final String _GLOBAL_RESEARCH_API_ID = "id";
    public static final String _GLOBAL_RESEARCH_API_TITLE = "title";
    public static final String _GLOBAL_RESEARCH_API_DESCRIPTION = "description";
    public static final String _GLOBAL_RESEARCH_API_FILE_COVER = "filecover";
    public static final String _GLOBAL_RESEARCH_API_FILE_COVER_THUMB = "filecoverresized";
    public static final String _GLOBAL_RESEARCH_API_FILE_URL = "file";
    public static final String _GLOBAL_RESEARCH_API_PUBLISH_DATE = "created";

    /**
     * Keys for a category entry in the _CATEGORIES reply.
     */
    public static final String _CATEGORIES_API_DATA_NEWCONTENTCOUNT = "newcontentcount";
    public static final String _CATEGORIES_API_DATA_ID = "id";
    public static final String _CATEGORIES_API_DATA_TITLE = "title";
    public static final String _CATEGORIES_API_DATA_PARENTID = "parent_id";

    public static final String _CATEGORIES_API_DATA = "data";
    public static final String _CATEGORIES_API_SERVERTIME = "serverTime";
    /**
     * Same text as _API_FPARAM_LASTUPDATE. Appended directly, _CATEGORIES plus this plus a value
     * gives .../datafetch/categories.php?lu= followed by that value.
     */
    public static final String _CATEGORIES_PARAM_LASTUPDATE = "?lu=";

    /**
     * Keys read from article objects. _CATEGORIESARTICLES_API_ID and
     * _CATEGORIESARTICLES_API_ARTICLEID are distinct keys, "id" and "articleid".
     */
    public static final String _CATEGORIESARTICLES_API_PUBLISH_DATE = "publish_up";
    public static final String _CATEGORIESARTICLES_API_ARTICLEID = "articleid";
    public static final String _CATEGORIESARTICLES_API_IMAGE_INTRO = "image_intro";
    public static final String _CATEGORIESARTICLES_API_IMAGE_FULLTEXT = "image_fulltext";
    public static final String _CATEGORIESARTICLES_API_ARTICLEURL = "article_url";
    public static final String _CATEGORIESARTICLES_API_IMAGE_INTRO_THUMB = "image_intro_thumb";
    public static final String _CATEGORIESARTICLES_API_IMAGE_FULLTEXT_THUMB = "image_fulltext_thumb";
    public static final String _CATEGORIESARTICLES_API_FULLTEXT = "fulltext";
    public static final String _CATEGORIESARTICLES_API_TITLE = "title";
    public static final String _CATEGORIESARTICLES_API_INTROTEXT = "introtext";
    public static final String _CATEGORIESARTICLES_API_IMAGES = "images";
    public static final String _CATEGORIESARTICLES_API_CATID = "catid";
    public static final String _CATEGORIESARTICLES_API_ID = "id";

    public static final String GOOGLE_ANALYTICS_TRACKER_ID = "YOUR_GA_TRACKER_ID";

    public static final String _VERSIONCHECK = _DATAFETCHURL + "/checkversion.php";
    public static final String _VERSIONCHECK_API_APP_VERSION = "appversion";
    public static final String _VERSIONCHECK_API_DOWNLOAD_URL = "appdownloadurl";

    /**
     * First-parameter fragments start with "?" and must come right after an endpoint; the matching
     * _API_SPARAM_ fragments start with "&" and serve every later parameter. Example:
     * _CATEGORIESARTICLES + _API_FPARAM_CATIDS + "3" + _API_SPARAM_LIMIT + "10" yields
     * .../articles.php?catids=3&li=10. The catids fragment has only a first-position form, so it
     * must lead when it is used.
     */
    public static final String _API_FPARAM_LIMIT = "?li=";
    public static final String _API_FPARAM_TIME = "?tm=";
    public static final String _API_FPARAM_CATIDS = "?catids=";
    public static final String _API_FPARAM_NEWARTICLE = "?na=";
    public static final String _API_FPARAM_POPULAR = "?po=";
    public static final String _API_FPARAM_TITLE = "?ts=";
    public static final String _API_FPARAM_LASTUPDATE = "?lu=";
    public static final String _API_FPARAM_ARTICLEIDS = "?artids=";

    public static final String _API_SPARAM_LIMIT = "&li=";
    public static final String _API_SPARAM_TIME = "&tm=";
    public static final String _API_SPARAM_NEWARTICLE = "&na=";
    public static final String _API_SPARAM_POPULAR = "&po=";
    public static final String _API_SPARAM_TITLE = "&ts=";
    public static final String _API_SPARAM_LASTUPDATE = "&lu=";
    public static final String _API_SPARAM_ARTICLEIDS = "&artids=";

    /**
     * Written out in full rather than built from _BASEURL, so changing _BASEURL leaves the GCM
     * URLs where they are.
     */
    public static final String _GCM_SERVER_URL = "http://www.site-alpha.example/gcm_server";
    public static final String _REGISTER_USER_GCM = _GCM_SERVER_URL + "/register_user.php";

    /**
     * Key names for advertisement entries: image address, click-through link and display order.
     */
    public static final String _ADVERTISEMENT_API_IMAGEURL = "imgurl";
    public static final String _ADVERTISEMENT_API_WEBURL = "imglink";
    public static final String _ADVERTISEMENT_API_ORDER = "order";
}
