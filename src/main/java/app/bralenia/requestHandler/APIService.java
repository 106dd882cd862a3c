/*
 * Declares a form-encoded POST to a caller-given URL with username, password and udid fields that
 * emits the body as a String.
 */
package app.bralenia.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username,
                             @Field("password") String password, @Field("udid") String udid);
}
