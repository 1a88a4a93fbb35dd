/*
 * Builds one Retrofit service lazily and hands the same instance to every caller. ApiService lists
 * the backend's POST endpoints, mostly form-encoded, plus one multipart upload. Gson turns the
 * replies into BaseResponse or its subclasses, mapping JSON keys such as user_id to camel-case
 * fields.
 */
package com.jalvilio.webservice;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.jalvilio.b.BaseResponse;
import com.jalvilio.b.LoginResponse;
import com.jalvilio.b.TokenResponse;
import com.jalvilio.d.AppConstants;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public class ApiClient {
    private static ApiService service;

    /** Callbacks run on the main thread, as on a device. */
    public static synchronized ApiService getService() {
        // The base URL is read on the first call only, so the settings must point at the server
        // before any request is made. Retrofit also requires the URL to end with a slash.
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(AppConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    public interface ApiService {
        @FormUrlEncoded
        @POST("login")
        Call<LoginResponse> login(@Field("mobile_no") String mobileNo, @Field("password") String password);

        @FormUrlEncoded
        @POST("verify_room_id")
        Call<BaseResponse> verifyRoomId(@Field("room_id") String roomId, @Field("role") String role,
                                        @Field("auth_token") String authToken);

        /**
         * Sends the fields map as text parts and the image as one file part, all in a single
         * request.
         */
        @Multipart
        @POST("upload_photo")
        Call<BaseResponse> workcompUploadPhoto(@PartMap Map<String, RequestBody> fields, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("disconnect")
        Call<BaseResponse> dissconnect(@Field("user_id") String userId, @Field("status") String status);

        @FormUrlEncoded
        @POST("access_token")
        Call<TokenResponse> getTwillioAccessToken(@Field("role") String role, @Field("auth_token") String authToken);
    }
}
