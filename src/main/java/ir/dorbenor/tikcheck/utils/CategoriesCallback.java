/*
 * Adapts a categories delete request to RxJava. As a Function it hands each Retrofit response to
 * CategoriesRecyclerViewTouchHelper.processDeleteResponse, and as a Consumer it hands errors to
 * dispatchDeleteError, both with the stored helper and row position.
 */
package ir.dorbenor.tikcheck.utils;

import io.reactivex.rxjava3.functions.Function;

import androidx.annotation.NonNull;

import ir.dorbenor.tikcheck.model.API_GeneralModel;

import retrofit2.Response;

public final class CategoriesCallback implements Function, io.reactivex.rxjava3.functions.Consumer {
    public final CategoriesRecyclerViewTouchHelper helper;
    public final int position;

    public CategoriesCallback(@NonNull CategoriesRecyclerViewTouchHelper helper, int position) {
        this.helper = helper;
        this.position = position;
    }


    @Override
    public void accept(Object o) {
        Throwable throwable = (Throwable) o;
        CategoriesRecyclerViewTouchHelper.dispatchDeleteError(helper, position, throwable);
    }

    @Override
    public Object apply(Object o) throws Exception {
        // The unchecked cast assumes the upstream emits Retrofit responses carrying
        // API_GeneralModel.
        return CategoriesRecyclerViewTouchHelper.processDeleteResponse(helper, position, (Response<API_GeneralModel>) o);
    }
}
