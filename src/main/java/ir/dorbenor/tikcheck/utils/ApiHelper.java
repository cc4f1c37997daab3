package ir.dorbenor.tikcheck.utils;

import ir.dorbenor.tikcheck.ApiService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server's API. The server's address (a site root ending in "/") is read from the
 * system property tikcheck.api.base_url on each call.
 */
public class ApiHelper
{
	public static final String BASE_URL_PROPERTY = "tikcheck.api.base_url";
	
	
	public static ApiService getApiService()
	{
		return new Retrofit.Builder()
				.baseUrl(System.getProperty(BASE_URL_PROPERTY))
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
				.build()
				.create(ApiService.class);
	}
}
