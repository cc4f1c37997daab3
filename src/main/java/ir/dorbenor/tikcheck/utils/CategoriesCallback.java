package ir.dorbenor.tikcheck.utils;

import O2.n;

import androidx.annotation.NonNull;

import ir.dorbenor.tikcheck.model.API_GeneralModel;

import retrofit2.Response;

/**
 * Adapts CategoriesRecyclerViewTouchHelper to both callback interfaces for one row position. apply
 * maps a delete response, and accept reports an error.
 */
public final class CategoriesCallback implements n, O2.f_2 {
    public final CategoriesRecyclerViewTouchHelper helper;
    public final int position;

    public CategoriesCallback(@NonNull CategoriesRecyclerViewTouchHelper helper, int position) {
        this.helper = helper;
        this.position = position;
    }


    @Override
    public void accept(Object o) {
        // The cast assumes a Throwable is passed. Anything else throws ClassCastException.
        Throwable throwable = (Throwable) o;
        CategoriesRecyclerViewTouchHelper.dispatchDeleteError(helper, position, throwable);
    }

    @Override
    public Object apply(Object o) throws Exception {
        return CategoriesRecyclerViewTouchHelper.processDeleteResponse(helper, position, (Response<API_GeneralModel>) o);
    }
}
