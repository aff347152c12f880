/*
 * Callback that receives the tapped photo's position in the grid's adapter.
 */
package com.garvevik.nebula;

/**
 * Told which photo of the grid was tapped.
 */
public interface OnPhotoClickListener {
    void onPhotoClick(int position);
}
