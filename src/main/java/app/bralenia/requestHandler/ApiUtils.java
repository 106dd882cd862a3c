package app.bralenia.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {
    private static APIService apiService;

    // Every call names its full URL (the stored config URL), so the base URL is never used.
    public static APIService getAPIService() {
        // Built on the first call and reused after that. The scalars converter hands the raw
        // response text back as the String, and the RxJava2 adapter makes calls return an
        // Observable.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
