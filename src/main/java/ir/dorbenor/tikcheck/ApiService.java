/*
 * Declares the HTTP calls the app makes to its server: login with a secret token and password, and
 * reads of messages, contacts, tests, corrected tests, participants, categories and a new
 * participant code. It also covers edits to categories and participants, export and download of
 * results files, and the upload of scanned answers. Every call except login and downloadResults
 * carries the auth token as the auth_token query parameter. Because each result is a Response, an
 * HTTP error status still arrives as a success value, so callers must check isSuccessful and the
 * body themselves; a failed connection ends the Single with an error.
 */
package ir.dorbenor.tikcheck;

import ir.dorbenor.tikcheck.model.API_AddCategoryModel;
import ir.dorbenor.tikcheck.model.API_AddParticipantModel;
import ir.dorbenor.tikcheck.model.API_AvailableTestsModel;
import ir.dorbenor.tikcheck.model.API_ExportResultsModel;
import ir.dorbenor.tikcheck.model.API_GeneralModel;
import ir.dorbenor.tikcheck.model.API_GetCategoriesModel;
import ir.dorbenor.tikcheck.model.API_GetContactsModel;
import ir.dorbenor.tikcheck.model.API_GetMessagesModel;
import ir.dorbenor.tikcheck.model.API_GetNewParticipantCodeModel;
import ir.dorbenor.tikcheck.model.API_GetParticipantsModel;
import ir.dorbenor.tikcheck.model.API_LoginModel;
import ir.dorbenor.tikcheck.model.TestUploadModel;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints. Every call except downloadResults is a POST that sends all its arguments as
 * query parameters. Only sendAnswers also has a request body. Each call returns the raw Response
 * wrapped in Single.
 */
public interface ApiService {
    /**
     * The only call without auth_token; both credentials travel in the URL query string rather
     * than in a body.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__login/")
    Single<Response<API_LoginModel>> login(
            @Query("secret_token") String secretToken,
            @Query("secret_pass") String secretPass
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_messages/")
    Single<Response<API_GetMessagesModel>> getMessages(
            @Query("auth_token") String authToken
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_contacts/")
    Single<Response<API_GetContactsModel>> getContacts(
            @Query("auth_token") String authToken
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_tests/")
    Single<Response<API_AvailableTestsModel>> getTests(
            @Query("auth_token") String authToken
    );

    /**
     * Shares API_AvailableTestsModel with getTests, so one parser can read either list.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__get_corrected_tests/")
    Single<Response<API_AvailableTestsModel>> getCorrectedTests(
            @Query("auth_token") String authToken
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_participants/")
    Single<Response<API_GetParticipantsModel>> getParticipants(
            @Query("auth_token") String authToken
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_categories/")
    Single<Response<API_GetCategoriesModel>> getCategories(
            @Query("auth_token") String authToken
    );

    /**
     * addCategory sends only a name and gets its own model back, while the edit and delete calls
     * below return the general status model.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__add_category/")
    Single<Response<API_AddCategoryModel>> addCategory(
            @Query("auth_token") String authToken,
            @Query("category_name") String categoryName
    );

    /**
     * editCategory and deleteCategory identify the category by its integer id.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__edit_category/")
    Single<Response<API_GeneralModel>> editCategory(
            @Query("auth_token") String authToken,
            @Query("category_id") int categoryId,
            @Query("category_name") String categoryName
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__delete_category/")
    Single<Response<API_GeneralModel>> deleteCategory(
            @Query("auth_token") String authToken,
            @Query("category_id") int categoryId
    );

    /**
     * grade is an int here but a String in the participant calls; export_type is passed through
     * exactly as given.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__export_results/")
    Single<Response<API_ExportResultsModel>> exportResults(
            @Query("auth_token") String authToken,
            @Query("test_id") int testId,
            @Query("grade") int grade,
            @Query("export_type") String exportType
    );

    /**
     * Identifies the file by name, as downloadResults does, rather than by an id.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__delete_results_file/")
    Single<Response<API_GeneralModel>> deleteResultsFile(
            @Query("auth_token") String authToken,
            @Query("file_name") String fileName
    );

    /**
     * Retrofit leaves a null String query value out of the URL, while the primitive category_id is
     * always sent.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__add_participant/")
    Single<Response<API_AddParticipantModel>> addParticipant(
            @Query("auth_token") String authToken,
            @Query("full_name") String fullName,
            @Query("grade") String grade,
            @Query("national_code") String nationalCode,
            @Query("category_id") int category_id
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__get_school_participant_code/")
    Single<Response<API_GetNewParticipantCodeModel>> getNewParticipantCode(
            @Query("auth_token") String authToken
    );

    /**
     * Takes the same fields as addParticipant, plus participant_id to pick the record.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__edit_participant/")
    Single<Response<API_GeneralModel>> editParticipant(
            @Query("auth_token") String authToken,
            @Query("participant_id") int participantId,
            @Query("full_name") String fullName,
            @Query("grade") String grade,
            @Query("national_code") String nationalCode,
            @Query("category_id") int category_id
    );

    @POST("wp-json/mosaheh/v1/mosaheh_app__delete_participant/")
    Single<Response<API_GeneralModel>> deleteParticipant(
            @Query("auth_token") String authToken,
            @Query("participant_id") int participantId
    );

    /**
     * The leading slash makes this path start at the host root, so any path in the base URL is
     * dropped, unlike the relative wp-json paths above. fileName is URL-encoded into one path
     * segment, and the body comes back unparsed as a ResponseBody for the caller to read or save.
     */
    @GET("/wp-content/plugins/mosaheh/public/exports/{fileName}")
    Single<Response<ResponseBody>> downloadResults(@Path("fileName") String fileName);

    /**
     * testId is a boxed Integer, so a null id drops test_id from the URL; the answers list is
     * serialized as the request body.
     */
    @POST("wp-json/mosaheh/v1/mosaheh_app__upload_answers/")
    Single<Response<API_GeneralModel>> sendAnswers(
            @Query("auth_token") String authToken,
            @Query("test_id") Integer testId,
            @Body List<TestUploadModel> answers
    );
}
