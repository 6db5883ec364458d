package com.calvitia.positioning.cppObjects.modules.network.Login;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.cppObjects.modules.licence.CalvitiaLicence;

import java.io.IOException;
import java.util.List;

import okhttp3.RequestBody;

/**
 * The SDK's login and licence endpoints: a user login that yields the licence id and the
 * properties the user may see, and the licence validation that may issue a new licence key.
 */
public class AuthLogin {

    public static class Request {
        public String email;
        public String password;
    }

    public static class Response {
        public String licenceId;
        public List<Integer> properties;
        public int result;

        /** 0 or 1 when the login was accepted. */
        public int getResult() {
            return result;
        }
    }

    public interface Callback {
        void onAuthLoginResponse(@Nullable Response response);
    }

    /** The login request as sent: the user's credentials and the licence key of this app. */
    static class LoginBody {
        String email;
        String password;
        String licenceKey;
    }

    static class LicenceBody {
        String deviceUid;
        String licenceKey;
    }

    static class LicenceResponse {
        String licenceKey;
    }

    /** Logs in on a background thread; the callback gets the response, or null on any failure. */
    public static class AsyncApi {
        private final CalvitiaLicence licence;
        private final Request request;
        private final Callback callback;

        public AsyncApi(CalvitiaLicence licence, Request request, Callback callback) {
            this.licence = licence;
            this.request = request;
            this.callback = callback;
        }

        public void execute() {
            new Thread(() -> callback.onAuthLoginResponse(login()), "AuthLogin").start();
        }

        private Response login() {
            LoginBody body = new LoginBody();
            body.email = request.email;
            body.password = request.password;
            body.licenceKey = licence.getLicenceFromFile();
            return post("Auth/Login", body, Response.class);
        }
    }

    /** Blocking calls. */
    public static class Api {
        /**
         * Asks the server to validate the licence key of this device. Returns the key the server
         * issues, or null when it refuses or cannot be reached.
         */
        @Nullable
        public String validateAndUpdateLicence(String deviceUid, String oldLicenceKey) {
            LicenceBody body = new LicenceBody();
            body.deviceUid = deviceUid;
            body.licenceKey = oldLicenceKey;
            LicenceResponse response = post("Auth/ValidateLicence", body, LicenceResponse.class);
            return response != null ? response.licenceKey : null;
        }
    }

    @Nullable
    private static <T> T post(String path, Object body, Class<T> responseType) {
        Gson gson = new Gson();
        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                .url(Params.posDataUrl + path)
                .post(RequestBody.create(gson.toJson(body), WebApiClient.MediaTypes.JSON))
                .build();
        try (okhttp3.Response response = WebApiClient.getInstance().getOkHttpClient().newCall(httpRequest).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return gson.fromJson(response.body().string(), responseType);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
