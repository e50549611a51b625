/*
 * Holds one lazily created OkHttp client, configured from Android resources and a stored server
 * preference, and sends blocking requests to the base URL held in tasBaseUrl. Supported requests
 * are JSON POSTs, query-string GET/HEAD/DELETE calls, multipart photo uploads and file downloads.
 * Headers for each request come from the auth state kept in instance fields: basic credentials, an
 * OAuth access/refresh token pair, a JWT, and SSO and auth-data JSON. The constructor loads that
 * state from the local store and ApiInstance.data, and saveCredential replaces it after a login
 * response. Results come back as a Pair of a success flag and a JSONObject, JSONArray,
 * ResponseFile or Error. handleResponse turns error codes inside a successful body into a code and
 * message, with -1 meaning no error.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.ImageUploadRequestBody;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.SSOAuth;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network method here uses Call.execute(), which blocks the calling thread until the
 * response or a failure arrives.
 */
public final class GardafenAPI {
    /**
     * Only GET, HEAD and DELETE are switched on in makeApiCall; any other value, POST included, is
     * sent as a JSON POST body.
     */
    public enum HTTPMethod {
        GET,
        POST,
        HEAD,
        DELETE,
    }

    /**
     * Set once by getInstance under the class lock and never reset here.
     */
    private static GardafenAPI instance = null;

    /**
     * Media type for every JSON body built in this class.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Only a template: the constructor replaces it with a client built from newBuilder() that
     * carries the timeouts and optional certificate pins.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Value produced by Credentials.basic, sent as the Authorization header when non-null.
     */
    public String credentials = null;
    public JWT jwt;

    /**
     * Sent as an Authorization Bearer value; saveCredentialWithOauth fills it from the jwt_token
     * field.
     */
    public String accessToken = null;
    /**
     * Sent on its own in an oauth-refresh-token header whenever non-null, whichever login type set
     * it.
     */
    public String refreshToken = null;

    private Context context;

    /**
     * Static and resolved in the constructor; formUrlString prefixes it to relative paths. If set
     * to "eu" before the first getInstance while useProductionEndpoint is true, the EU production
     * URL is chosen.
     */
    public static String tasBaseUrl;
    public static String gardafenApiToken = null;
    /**
     * Read only by the constructor, so it must be set before the first getInstance call to have
     * any effect.
     */
    public static boolean useProductionEndpoint = false;

    /**
     * Serialized into the authentication-data header on every request while non-null.
     */
    public JSONObject authData;
    /**
     * Serialized into the authentication-sso header on every request while non-null.
     */
    public JSONObject ssoAuthJson;


    public static final String HEADER_NAME_AUTH = "Authorization";
    public static final String HEADER_NAME_API_TOKEN = "Gardafen-API-Request-Token";
    public static final String HEADER_NAME_DEVICE_INFO = "Mobile-APP-Request";

    /**
     * The latest search calls, recorded in makeApiCall so that the next search of the same kind
     * can cancel one that is still running.
     */
    private Call lastCompanyLookupRequest;
    private Call lastMedicatonLookupRequest;
    private Call lastAllergyLookupRequest;

    private GardafenAPI(Context context, String gardafenApiToken) {
        this.context = context;

        this.gardafenApiToken = gardafenApiToken;

        // In production the base URL comes from resources: the EU one when tasBaseUrl was preset
        // to "eu", otherwise the default production URL.
        if (useProductionEndpoint) {
            if (tasBaseUrl != null && tasBaseUrl.equals("eu")) {
                tasBaseUrl = context.getResources().getString(R.string.production_eu_tas_base_url);
            } else {
                tasBaseUrl = context.getResources().getString(R.string.production_tas_base_url);
            }
        } else if (tasBaseUrl == null) {
            // Outside production a preset tasBaseUrl is kept, and the resource URL is used only
            // when none was set.
            tasBaseUrl = context.getResources().getString(R.string.tas_base_url);
        }

        // A stored server preference overrides the base URL
        String stringValue = ApiInstance.getPref("pref_server", null);
        // The stored preference is applied last, so it wins over both the production and
        // non-production choices above.
        if (stringValue != null) {
            tasBaseUrl = stringValue;
        }



        // One value is used for connect, read and write: 120 seconds by default and 60 in
        // production builds.
        int timeout = 120;
        if (context.getResources().getBoolean(R.bool.isProduction)) {
            timeout = 60;
        }



        OkHttpClient.Builder builder = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);

        // Pinning has to come after the base URL is settled, because the pinned host is derived
        // from it.
        if (context.getResources().getBoolean(R.bool.enableSSLPinning)) {
            try {
                String host = tasBaseUrl.replace("https://", "");
                CertificatePinner.Builder pinsBuilder = new CertificatePinner.Builder();

                // OkHttp accepts the connection if any certificate in the verified chain matches
                // one of these six SHA-256 pins, and otherwise throws SSLPeerUnverifiedException,
                // which makeApiCall handles.
                CertificatePinner certificatePinner = pinsBuilder.add(host, "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                        .add(host, "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                        .add(host, "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                        .add(host, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                        .add(host, "sha256/FEzVOUp4dF3gI0ZVPRJhFbSJVXR+uQmMH65xhs1glH4=")
                        .add(host, "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
                        .build();

                builder.certificatePinner(certificatePinner);
            } catch (Exception e) {

            }
        }

        // From here on every request goes through this configured client, which getClient also
        // returns.
        client = builder.build();

        // Stored credentials are loaded only outside SDK mode. Stored basic user/password take
        // precedence, and OAuth params are read only when no complete basic credential row exists.
        if (!Misc.isSdk()) {
            HTTPCredential existingCredential = new Select().from(HTTPCredential.class).executeSingle();

            if (existingCredential != null && existingCredential.user != null && existingCredential.password != null) {
                credentials = Credentials.basic(existingCredential.user, existingCredential.password);

                // An empty stored refresh token is ignored, so refreshToken stays null and no
                // oauth-refresh-token header is sent.
                if (existingCredential.refreshToken != null &&
                        !existingCredential.refreshToken.isEmpty()) {
                    refreshToken = existingCredential.refreshToken;
                }
            } else {
                OauthParams oauthParams = new Select().from(OauthParams.class).executeSingle();

                if (oauthParams != null) {
                    accessToken = oauthParams.accessToken;
                    refreshToken = oauthParams.refreshToken;
                }
            }
        }

        // SSO and auth data are restored in both SDK and non-SDK mode, from ApiInstance.data
        // rather than the credential tables.
        setSSOCredentials();
        setAuthData();
    }

    /**
     * Parses the stored auth-data string into authData. When nothing is stored or the string is
     * not a JSON object, authData stays null.
     */
    private void setAuthData() {
        AuthData ad = ApiInstance.data.getAuthData();
        if (ad == null || ad.authData == null) {
            return;
        }
        try {
            authData = new JSONObject(ad.authData);
        } catch (JSONException e) {

        }
    }

    /**
     * Parses the stored SSO string into ssoAuthJson. When nothing is stored or the text is not
     * valid JSON, ssoAuthJson stays null.
     */
    private void setSSOCredentials() {
        SSOAuth ssoAuth = ApiInstance.data.getSSOCredentials();
        if (ssoAuth == null || ssoAuth.authentication == null) {
            return;
        }
        try {
            ssoAuthJson = new JSONObject(ssoAuth.authentication);
        } catch (JSONException e) {

        }
    }

    /**
     * Lazy singleton. The context and token given on the first call win, and arguments on later
     * calls are ignored. The static gardafenApiToken is still reassigned by the constructor on that
     * first call.
     */
    public static synchronized GardafenAPI getInstance(Context context, String gardafenApiToken) {
        if (instance == null) {
            instance = new GardafenAPI(context, gardafenApiToken);
        }

        return instance;
    }

    ////
    ////
    ////

    public JSONObject getConsultStatus(String consultationId) {
        // POSTs {"consultation_id": id} as JSON to tasBaseUrl + "/consult_status" and returns the
        // parsed body on 200, or null otherwise. Unlike makeApiCall it adds no user_data and does
        // not touch lastRequestTime.
        Logger.TDLogI(this, " getConsultStatus: " + consultationId);

        // consultationId must be non-null, because this check runs outside the try; an empty id
        // returns null without a request.
        if (consultationId.isEmpty()) {
            return null;
        }

        try {
            Request.Builder builder = buildRequest();

            JSONObject params = new JSONObject();
            params.put("consultation_id", consultationId);

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params.toString());
            builder.post(body);
            builder.addHeader("Content-Type", "application/json");

            String urlStr = tasBaseUrl + "/consult_status";
            builder.url(urlStr);

            Request request = builder.build();

            Response response = client.newCall(request).execute();

            if (response.code() == 200) {
                // A 200 body that is not a JSON object throws here, and the catch below turns that
                // into null.
                return new JSONObject(response.body().string());
            } else {
                Logger.TDLogE(this, " getConsultStatus Code: " + response.code());
                response.close();
                return null;
            }
        } catch (Exception e) {
            Logger.TDLogE(this, " getConsultStatus Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Relative paths get the base URL prefixed with exactly one slash. "ehr/drug_search" and
     * "/ehr/drug_search" both become tasBaseUrl + "/ehr/drug_search". Any string starting with
     * "http" in any case, https included, is returned unchanged.
     */
    public static String formUrlString(String _urlStr) {
        String urlStr = _urlStr;
        if (!urlStr.toLowerCase().startsWith("https") && !urlStr.toLowerCase().startsWith("http")) {
            if (urlStr.startsWith("/")) {
                urlStr = tasBaseUrl + urlStr;
            } else {
                urlStr = tasBaseUrl + "/" + urlStr;
            }
        }

        return urlStr;
    }

    /**
     * makeApiCall skips the lastRequestTime update for this exact path.
     */
    public static final String TOKEN_REFRESH_URL = "authentication/token_refresh";

    // Returns Error on failure
    public Pair<Boolean, Object> makeApiCall(HTTPMethod httpMethod, String urlStr, HashMap<String, Object> parameters, boolean resumeTimer) {
        // Every call except a token refresh records the time it was made in
        // ApiInstance.lastRequestTime, so a refresh never moves that timestamp.
        if (!urlStr.equals(TOKEN_REFRESH_URL)) {
            ApiInstance.lastRequestTime = System.currentTimeMillis();
        }

        // For consult requests a missing or empty member_id is only logged as an exception; the
        // request is still sent.
        if (ApiInstance.activityHelper != null && urlStr.contains("screens/request_consult/new") && parameters != null) {
            Object memberId = parameters.get("member_id");
            if (memberId == null) {
                ApiInstance.activityHelper.logException(new Exception("makeApiCall: no member_id"));
            }
            else if (memberId.toString().isEmpty()) {
                ApiInstance.activityHelper.logException(new Exception("makeApiCall, member_id empty"));
            }
        }

        Call call = null;

        try {
            String url = formUrlString(urlStr);
            Request.Builder builder = buildRequest();

            // POST has no case here. The builder stays a GET until builder.post(body) is called
            // further down.
            switch (httpMethod) {
                case GET:
                    builder.get();
                    break;

                case HEAD:
                    builder.head();
                    break;

                case DELETE:
                    builder.delete();
                    break;

                default:
                    break;
            }

            //////

            if (httpMethod != HTTPMethod.GET && httpMethod != HTTPMethod.HEAD && httpMethod != HTTPMethod.DELETE) {
                // For body-carrying methods the caller's map is used directly, so user_data is
                // added to the caller's own HashMap. A null map becomes an empty one, so the body
                // is at least {} or {"user_data": ...}.
                if (parameters == null) {
                    parameters = new HashMap<>();
                }

                User currentUser =  ApiInstance.data.currentUser();
                if (currentUser != null && currentUser.data != null) {
                    parameters.put("user_data", currentUser.data);
                }

                String jsonStr = JSON.toJSON(parameters).toString();
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonStr);

                Logger.TDLogI(this, " POST body: " + jsonStr);

                builder.post(body);
                builder.addHeader("Content-Type", "application/json");
            } else if (parameters != null) {
                // Query parameters come from serializeParams, which empties the caller's map. For
                // example {term="a b"} turns the URL into url + "?term=a+b".
                url += "?" + serializeParams(parameters);
            }

            Logger.TDLogI(this, " url: " + url);

            builder.url(url);

            Request request = builder.build();

            Logger.TDLogI(this, "headers: " + request.headers().names());

            call = client.newCall(request);

            // Tracking needs an exact string match on the path as passed in. The drug search is
            // tracked only without a leading slash and the allergy search only with one, so other
            // spellings are not cancelled later.
            if (urlStr.equals("registrations_search")) {
                lastCompanyLookupRequest = call;
            } else if (urlStr.equals("ehr/drug_search")) {
                lastMedicatonLookupRequest = call;
            } else if (urlStr.equals("/ehr/allergy_search_v2")) {
                lastAllergyLookupRequest = call;
            }

            // Makes the call reachable through the public hudTask field while it runs; the field
            // is not cleared afterwards.
            if (resumeTimer) {
                hudTask = call;
            }

            Response response = call.execute();
            Logger.TDLogI(this, " code: " + response.code());

            // On 200, content types listed in ResponseFile.Extensions are streamed to disk. Any
            // other body is parsed as a JSON object first, then as a JSON array.
            if (response.code() == 200) {
                try {
                    ResponseBody body = response.body();
                    // A 200 response without a Content-Type makes contentType() null. That throws
                    // here and is reported as a 500 Error.
                    String contentType = body.contentType().toString();
                    if (ResponseFile.Extensions.containsType(contentType)) {
                        return (Pair<Boolean, Object>) saveStreamToFile(body);
                    }

                    String strRet = body.string();
                    Logger.TDLogI(this, " response: " + strRet);

                    try {
                        JSONObject jsonObject = new JSONObject(strRet);
                        return new Pair<>(true, jsonObject);
                    } catch (JSONException e) {
                        // A body that is neither an object nor an array throws here, and the
                        // enclosing catch returns a 500 Error with the localized network message.
                        JSONArray jsonArray = new JSONArray(strRet);
                        return new Pair<>(true, jsonArray);
                    }
                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    response.close();
                    return new Pair<>(false, new Error(500, Localization.defaultNetworkError()));
                }
            } else {
                // For non-200 responses the message starts as the localized network error and is
                // replaced by the body's "error" field. optString gives "" when a JSON body lacks
                // that field, so the message can end up empty.
                String message = Localization.defaultNetworkError();
                try {
                    String strRet = response.body().string();
                    Logger.TDLogI(this, " response: " + strRet);
                    if (ApiInstance.activityHelper != null) {
                        ApiInstance.activityHelper.logEvent(AnalyticsEventType.NETWORK, "makeApiCall for url: " + urlStr + " error code: " + response.code() + ", response: " + strRet);
                    }
                    JSONObject jsonObject = new JSONObject(strRet);
                    message = jsonObject.optString("error");
                } catch (Exception e) {
                }
                // The Error carries the real HTTP status. For example, a 401 with
                // {"error":"Expired"} gives (false, Error(401, "Expired")).
                return new Pair<>(false, new Error(response.code(), message));
            }
        } catch (SSLPeerUnverifiedException e) {
            // A pin mismatch from the pinner configured in the constructor lands here and shows
            // the invalid-pin screen when the main activity exists.
            if (MainActivity.mainActivity != null) {
                MainActivity.mainActivity.showInvalidSSLPinScreen();
            }

            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            return new Pair<>(false, new Error(500, Localization.defaultNetworkError()));
        } catch (Exception e) {
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            // return default error if failure not caused by call.cancel()
            String errorString = (call != null && call.isCanceled()) ? "" : Localization.defaultNetworkError();
            return new Pair<>(false, new Error(500, errorString));
        }
    }

    /**
     * Last call made with resumeTimer set to true; it keeps pointing at that call after it
     * finishes.
     */
    public Call hudTask;

    /**
     * Every download is written to the same file name, "gardafen.<ext>", in the shared documents
     * dir, so each download overwrites the previous one of that type. An empty or missing file
     * counts as failure.
     */
    private Pair<Boolean, ?> saveStreamToFile(ResponseBody body) {
        try {
            String contentType = body.contentType().toString();

            // A null extension means the content type has no mapping, and the download is reported
            // as an Error instead of being written.
            String fileExtension = ResponseFile.fileNameForType(contentType);
            if (fileExtension == null) {
                // This needs ApiInstance.activityHelper to be non-null; if it is null the
                // exception is caught below and reported as "Failed to write file to disk".
                ApiInstance.activityHelper.logException(new Exception("Unsupported file type downloaded: " + contentType));
                return new Pair<Boolean, Error>(false, new Error(500, "Failed to download file"));
            }

            File outputFile = new File(Misc.getSharedDocumentsDir(context), "gardafen." + fileExtension);

            // Writes the whole response source to the file. The finally block closes the file sink
            // and the response body even when writing fails.
            BufferedSink output = Okio.buffer(Okio.sink(outputFile));
            try {
                output.writeAll(body.source());
            } finally {
                output.close();
                body.close();
            }

            // A file that is missing or zero bytes after writing counts as a failed download.
            if (!outputFile.exists() || outputFile.length() == 0) {
                return new Pair<Boolean, Error>(false, new Error(500, "Failed to download file"));
            }

            return new Pair<Boolean, ResponseFile>(true, new ResponseFile(outputFile, contentType));
        } catch (Exception e) {
            return new Pair<Boolean, Error>(false, new Error(500, "Failed to write file to disk"));
        }
    }

    /**
     * Common request setup: FORCE_NETWORK bypasses any HTTP cache, then the JSON Accept header,
     * API token, device info and auth headers are added. The caller still sets the method, URL and
     * body.
     */
    private Request.Builder buildRequest() {
        Request.Builder builder = new Request.Builder();

        builder.cacheControl(CacheControl.FORCE_NETWORK);
        builder.addHeader("Accept", "application/json");

        builder.addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken);
        builder.addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context));

        addAuthInfoToHeader(builder);

        return builder;
    }

    /**
     * True when basic credentials, a JWT token or an OAuth access token is set. A refresh token,
     * SSO JSON or auth data alone gives false.
     */
    public boolean hasCredentials() {
        return credentials == null && (jwt == null || jwt.token == null) && accessToken == null
                ? false : true;
    }

    /**
     * Uses addHeader rather than header, so each set credential adds its own Authorization entry,
     * in this order: basic, access-token Bearer, JWT Bearer. The SSO and auth-data JSON go in
     * separate headers as their toString() form.
     */
    private void addAuthInfoToHeader(Request.Builder builder) {
        if (credentials != null) {
            Logger.TDLogI(this, " http auth set");
            builder.addHeader(HEADER_NAME_AUTH, credentials);
        }

        if (accessToken != null) {
            Logger.TDLogI(this, " oauth access token set");
            Logger.TDLogI(this, " oauth refresh token set: " + (refreshToken != null));
            builder.addHeader(HEADER_NAME_AUTH, "Bearer " + accessToken);
        }

        if (refreshToken != null) {
            builder.addHeader("oauth-refresh-token", refreshToken);
        }

        if (jwt != null && jwt.token != null) {
            Logger.TDLogI(this, " jwt auth set");
            builder.addHeader(HEADER_NAME_AUTH, "Bearer " + jwt.token);
        }

        if (ssoAuthJson != null) {
            builder.addHeader("authentication-sso", ssoAuthJson.toString());
        }

        if (authData != null) {
            builder.addHeader("authentication-data", authData.toString());
        }
    }

    // Returns Error on failure
    public Pair<Boolean, ?> makeMultiPartApiCall(String urlPath, Photo object, HashMap<String, ?> extraParams, final ImageUploadRequestBody.ProgressListener progressListener) {
        // Sends a single multipart/form-data part whose body is the Photo streamed by
        // ImageUploadRequestBody, which reports progress to the listener. The extra parameters are
        // written into that part's Content-Disposition header, not sent as separate form fields.
        try {
            String url = formUrlString(urlPath);

            Logger.TDLogI(this, " makeMultiPartApiCall, url: " + urlPath + " ,params: " + extraParams);

            Request request;

            {
                // The boundary is fixed, so the same boundary string is used for every upload.
                MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder("GardafenMultiPartBoundary")
                        .setType(MultipartBody.FORM);


                // Strip the ":nopm:" marker from the upload filename; .png names are sent as .jpg
                String filename = object.uploadFilename.replace(":nopm:", "");
                // Only .png names are changed, and the whole name is lowercased as well; for
                // example "Scan.PNG" becomes "scan.jpg". Other names keep their case.
                if (filename.toLowerCase().endsWith(".png")) {
                    filename = replaceLast("png", "jpg", filename.toLowerCase());
                }

                StringBuilder headerString = new StringBuilder();

                headerString.append("form-data");
                headerString.append("; name=").append(object.title);
                headerString.append("; filename=\"").append(filename).append("\"");

                // attachment_type_cd and member_id are written first, in that order. They are then
                // removed from the caller's extraParams so the loop below does not write them
                // again.
                String [] keys = {"attachment_type_cd", "member_id"};
                if (extraParams != null) {
                    for (String key : keys)
                    {
                        if (extraParams.containsKey(key)) {
                            headerString.append("; ").append(key).append("=").append(extraParams.get(key));
                        }
                        extraParams.remove(key);
                    }
                }

                if (extraParams != null) {
                    // The remaining keys follow in HashMap iteration order. A full value looks
                    // like: form-data; name=Receipt; filename="scan.jpg"; member_id=42.
                    for (Map.Entry<String, ?> entry : extraParams.entrySet()) {
                        headerString.append("; ").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }

                // addUnsafeNonAscii lets non-ASCII characters in titles, filenames or parameter
                // values into the header without OkHttp rejecting them.
                Headers headers = new Headers.Builder()
                        .addUnsafeNonAscii("Content-Disposition", headerString.toString())
                        .build();

                ImageUploadRequestBody requestBody = new ImageUploadRequestBody(context, object, progressListener);
                MultipartBody.Part part1 = MultipartBody.Part.create(headers, requestBody);

                multiPartBuilder.addPart(part1);

                Request.Builder builder = new Request.Builder();

                // These headers are built here instead of through buildRequest, so uploads carry
                // no FORCE_NETWORK cache control and use a different Accept value.
                builder.addHeader("Accept", "application/json,text/plain");
                builder.addHeader("Accept-Language", "en-us");
                builder.addHeader("Proxy-Connection", "keep-alive");

                builder.addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken);
                builder.addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context));

                // Tagging with the photo's uuid lets this request be identified later through
                // request.tag().
                builder.tag(object.uuid);

                builder.url(url);
                builder.post(multiPartBuilder.build());

                addAuthInfoToHeader(builder);

                request = builder.build();
            }

            Logger.TDLogI(this, " url: " + url);
            // Uploads do not update ApiInstance.lastRequestTime and are not recorded in hudTask.
            Response response = client.newCall(request).execute();
            Logger.TDLogI(this, " code: " + response.code());

            // A 200 here must carry a JSON object; unlike makeApiCall, a JSON array or a file
            // response is reported as a 500 Error.
            if (response.code() == 200) {
                try {
                    String strRet = response.body().string();
                    Logger.TDLogI(this, " response: " + strRet);
                    JSONObject jsonObject = new JSONObject(strRet);
                    return new Pair<>(true, jsonObject);
                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    return new Pair<>(false, new Error(500, Localization.defaultNetworkError()));
                }
            } else {
                String message = Localization.defaultNetworkError();

                try {
                    String strRet = response.body().string();
                    Logger.TDLogI(this, " response: " + strRet);
                    JSONObject jsonObject = new JSONObject(strRet);
                    message = jsonObject.optString("error");
                } catch (Exception e) {
                }

                return new Pair<>(false, new Error(response.code(), message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            return new Pair<>(false, new Error(500, Localization.defaultNetworkError()));
        }
    }

    //Example: params = {key_one=value_one, key_two=value_two}
    // Entries are removed from the map as they are serialized
    private String serializeParams(HashMap<String, ?> params) throws Exception {
        String result = "";

        Iterator mapIterator = params.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) mapIterator.next();

            // Only values are URL-encoded, while keys are inserted as they are. A null value
            // throws on toString(), and makeApiCall turns that into a 500 Error.
            String entryPair = mapElement.getKey() + "=" + URLEncoder.encode(mapElement.getValue().toString(), "UTF-8");

            if (result.isEmpty()) {
                result += entryPair;
            } else {
                result += "&" + entryPair;
            }

            // Removing through the iterator empties the map without a
            // ConcurrentModificationException.
            mapIterator.remove();
        }
        return result;
    }

    public Pair<Boolean, JSONObject> lookupCompanyByTag(final MainActivity mainAct, String tag) {
        // makeApiCall blocks, so a still-running previous search can only be on another thread.
        // Cancelling it makes that thread's makeApiCall return an Error with an empty message.
        if (lastCompanyLookupRequest != null && !lastCompanyLookupRequest.isCanceled()) {
            lastCompanyLookupRequest.cancel();
        }

        Pair<Boolean, JSONObject> ret = null;

        HashMap<String, Object> params = new HashMap<>();
        params.put("term", tag);

        // The path must stay exactly "registrations_search" so that makeApiCall records this call
        // in lastCompanyLookupRequest.
        Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, "registrations_search", params, false);

        if (response.first) {
            final Pair<Integer, String> errorCheck = handleResponse((JSONObject) response.second);

            // handleResponse returns -1 only when no message applies. Any other code shows the
            // message on the UI thread and re-enables user interaction, and the method returns
            // (false, null).
            if (errorCheck.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorCheck.second);
                        ApiInstance.userInteractionEnabled = true;
                    }
                });
            } else {
                ret = new Pair<>(true, (JSONObject)response.second);
            }
        }

        // Network failures, cancellations and server-side errors all collapse to (false, null);
        // the Error from makeApiCall is dropped.
        return ret != null ? ret : new Pair<>(false, null);
    }

    public Pair<String, JSONObject> searchEHRItem(final MainActivity mainAct, String text, String urlstr) {
        // Cancellation works only for these two exact path spellings, the same ones makeApiCall
        // tracks. Any other urlstr runs without cancelling an earlier search.
        if (urlstr.equals("/ehr/allergy_search_v2")) {
            if (lastAllergyLookupRequest != null && !lastAllergyLookupRequest.isCanceled()) {
                lastAllergyLookupRequest.cancel();
            }
        } else if (urlstr.equals("ehr/drug_search")) {
            if (lastMedicatonLookupRequest != null && !lastMedicatonLookupRequest.isCanceled()) {
                lastMedicatonLookupRequest.cancel();
            }
        }

        Pair<String, JSONObject> ret = null;

        HashMap<String, Object> params = new HashMap<>();
        params.put("term", text);

        Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, urlstr, params, false);

        if (response.first) {
            final Pair<Integer, String> errorCheck = handleResponse((JSONObject) response.second);

            // Unlike lookupCompanyByTag, this path shows the error but does not change
            // ApiInstance.userInteractionEnabled.
            if (errorCheck.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorCheck.second);
                    }
                });
            } else {
                // Pairs the result with the search text it answered; on any failure the method
                // returns (null, null).
                ret = new Pair<>(text, (JSONObject)response.second);
            }
        }

        return ret != null ? ret : new Pair<String, JSONObject>(null, null);
    }

    public static Pair<Integer, String> handleResponse(JSONObject jsonObject) {
        int statusCode;

        try {
            // getInt throws when the key is missing, so the code comes from error_code, then
            // response_code, and is 0 when neither can be read as an int.
            statusCode = jsonObject.getInt("error_code");
        }
        catch (JSONException iex) {
            try {
                statusCode = jsonObject.getInt("response_code");
            }
            catch (Exception e) {
                statusCode = 0;
            }
        }

        String statusMsg = "";
        switch (statusCode) {
            case 0:
//                Successful API Call
                if (jsonObject.has("valid") && !jsonObject.optBoolean("valid")) {
                    statusCode = 7;
                    statusMsg = "Member Not Valid";
                }
                else if (jsonObject.has("valid") && jsonObject.optBoolean("valid") &&
                        jsonObject.has("registered") && !jsonObject.optBoolean("registered")) {
                    statusCode = 1;
                    statusMsg = "Member not registered";
                }
                break;
            case 1:
//                Authentication token sent is invalid.
                statusMsg = "The authentication token passed is not valid.";
                break;
            case 2:
//                Required parameters are missing.
                statusMsg = "Some required fields were not passed.";
                // The fixed text is only a fallback; a "message" string in the body replaces it.
                try {
                    statusMsg = jsonObject.getString("message");
                } catch (Exception e) {
                }
                break;
            case 3:
//                Invalid username or password.
                statusMsg = "Invalid username and/or password.";
                break;
            case 4:
//                When a minor is trying to register.
                statusMsg = "Can't Register Minor.";
                break;
            case 5:
//                Record not found
                statusMsg = "Record not found.";
                break;
            case 7:
                statusMsg = "WARNING.\n\n Invalid username and/or password.You will have one more chance to log in before account is locked. \n\n If you have forgotten your password, use the Reset Password button.";
                break;
            case 6:
                statusMsg = "Account Locked." +
                        "\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes." +
                        "\n\n If you need your account unlocked, please call " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 20:
                statusMsg = "Access Denied.";
                break;
            case 21:
//                Authentication token expired.
                statusMsg = "Login Expired.";
                break;
            case 22:
//                Member does not meet eligibility requirements, so they can’t register for an account.
                statusMsg = "Not Eligible for Registration.";
                try {
                    statusMsg = jsonObject.getString("message");
                } catch (Exception e) {

                }
                break;
            case 23:
//                If there was a problem registering a user.
                statusMsg = "We were unable to process your registration. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 24:
//                If there was a problem unregistering a user.
                statusMsg = "We were unable to process your unregister request. Please contact the Call Center at " + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;
            case 25:
//                If payload is succesful but some action failed
                statusMsg = "Action Failed.";
                break;
            case 500:
//                Uncaught Exception
                statusMsg = "Uncaught Exception - internal error.";
                break;
            case 100:
//               Error code and message supplied by the server
                statusCode = 9;
                if (jsonObject.has("sdk_error_code")) {
                    statusCode = jsonObject.optInt("sdk_error_code");
                }
                if (jsonObject.has("sdk_error_message")) {
                    statusMsg = jsonObject.optString("sdk_error_message");
                }
                break;
            case -1:
//                No error
                statusMsg = "";
                break;
            default:
                // Any unlisted code, for example 8, gives "No Response" with that code.
                statusMsg = "No Response";
                break;
        }

        // Return statusCode -1 if there is no statusMsg
        statusCode = statusMsg.isEmpty() ? -1 : statusCode;
        // Only an empty message means success. For example {} reads code 0, matches no flag and
        // returns (-1, "").
        return new Pair<>(statusCode, statusMsg);
    }

    

    public void saveCredential(JSONObject data) {
        // Chooses one login type: jwt_token with refresh_token means OAuth, jwt_token alone means
        // JWT, and person_id or client_id with client_token means basic auth. Any other response
        // leaves the current credentials untouched.
        if (data.has("jwt_token") && data.has("refresh_token")) {
            saveCredentialWithOauth(data);
        } else if (data.has("jwt_token")) {
            saveCredentialWithJWT(data);
        } else if (data.has("person_id") || (data.has("client_id") && data.has("client_token"))) {
            saveCredentialWithAuth(data);
        }
        // SSO and auth data are handled whatever the login type, and each in-memory field is set
        // to null when the response lacks it.
        saveSSOCredentials(data);

        saveAuthData(data);
    }

    private void saveAuthData(JSONObject data) {
        // authData follows the response, but the stored copy is replaced only when new data is
        // present. When the "data" object is absent, the old stored value is kept and reloaded by
        // the next constructor run.
        JSONObject jsonObject = data.optJSONObject("data");
        authData = jsonObject;
        if (jsonObject == null) {
            return;
        }

        ApiInstance.data.deleteAuthData();
        ApiInstance.data.saveAuthData(jsonObject);
    }

    private void saveSSOCredentials(JSONObject data) {
        // Same pattern as saveAuthData: the field is cleared when the response has no
        // "authentication_sso" object, and the stored SSO record is rewritten only when one is
        // present.
        JSONObject ssoJson = data.optJSONObject("authentication_sso");
        ssoAuthJson = ssoJson;
        if (ssoJson == null) {
            return;
        }

        ApiInstance.data.deleteSSOCredentials();
        ApiInstance.data.saveSSOCredentials(ssoJson);
    }

    public void saveCredentialWithOauth(JSONObject data) {
        deleteExistingCredentials();

        // optString returns "" for a missing key, so a present but null-valued field would be
        // stored as an empty string rather than null.
        accessToken = data.optString("jwt_token");
        refreshToken = data.optString("refresh_token");

        OauthParams oauthParams = new OauthParams();
        oauthParams.accessToken = accessToken;
        oauthParams.refreshToken = refreshToken;

        if (!Misc.isSdk()) {
            // Stored credentials are cleared again right before the new OAuth row is saved, so
            // only this row remains in non-SDK mode.
            ApiInstance.data.deleteAuthCredentials();
            oauthParams.save();
        }
    }

    /**
     * Clears all four in-memory auth fields and, outside SDK mode, the stored credentials.
     * ssoAuthJson and authData are left as they are.
     */
    public void deleteExistingCredentials() {
        jwt = null;
        accessToken = null;
        refreshToken = null;
        credentials = null;

        if (!Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
        }
    }

    private void saveCredentialWithJWT(JSONObject data) {
        deleteExistingCredentials();

        // The JWT is held only in memory; nothing in this method writes it to the local store.
        jwt = new JWT(data);
    }

    public void saveCredentialWithAuth(JSONObject data) {
        deleteExistingCredentials();

        String personId = data.optString("person_id");
        String authToken = data.optString("authentication_token");
        String tfaToken = data.optString("two_factor_token");

        String clientId = data.optString("client_id");
        String clientToken = data.optString("client_token");

        String clientRefreshToken = data.optString("client_refresh_token");

        // Client id and token replace person_id and authentication_token only when both are
        // non-empty.
        if (!clientId.isEmpty() && !clientToken.isEmpty()) {
            personId = clientId;
            authToken = clientToken;
        }

        HTTPCredential newCredential;

        List<HTTPCredential> list = null;
        if (!Misc.isSdk()) {
            // Outside SDK mode the first stored HTTPCredential row is reused if one exists, so its
            // other fields, such as twoFactorToken, carry over.
            list = new Select().from(HTTPCredential.class).execute();
        }
        if (list == null || list.size() == 0) {
            newCredential = new HTTPCredential();
        }
        else {
            newCredential = list.get(0);
        }

        credentials = Credentials.basic(personId, authToken);

        // deleteExistingCredentials has already cleared refreshToken, so without a
        // client_refresh_token it stays null.
        if (!clientRefreshToken.isEmpty()) {
            refreshToken = clientRefreshToken;
        }

        newCredential.user = personId;
        newCredential.password = authToken;
        // Stored as given, even when empty; the constructor ignores an empty stored refresh token
        // when it loads.
        newCredential.refreshToken = clientRefreshToken;

        // An empty two_factor_token keeps whatever value the reused row already had.
        if (!tfaToken.isEmpty()) {
            newCredential.twoFactorToken = tfaToken;
        }

        if (!Misc.isSdk()) {
            newCredential.save();
        }
    }

    /**
     * Returns the client configured in the constructor, with the same timeouts and certificate
     * pins.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns the body's non-empty "error" string, but only when the Pair holds a JSONObject. An
     * Error or JSONArray result, or an empty error field, gives null.
     */
    public static String getResponseErrorString(Pair<Boolean, ?> response) {
        if (response.second == null || !(response.second instanceof JSONObject)) {
            return null;
        }

        String result = ((JSONObject)response.second).optString("error");
        return !result.isEmpty() ? result : null;
    }

    /**
     * Replaces only the last occurrence. For example ("png", "jpg", "a.png.png") gives
     * "a.png.jpg", and a string without the substring is returned unchanged.
     */
    public static String replaceLast(String substring, String replacement, String string) {
        int index = string.lastIndexOf(substring);
        if (index == -1) {
            return string;
        }
        return string.substring(0, index) + replacement
                + string.substring(index + substring.length());
    }
}
