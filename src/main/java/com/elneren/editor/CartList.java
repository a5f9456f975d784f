/*
 * Builds the whole list once, in the constructor, walking the JSON array in order and picking the
 * item class by each entry's producto number; getItems hands out that same list, so changes made
 * by callers show in it.
 */
package com.elneren.editor;

import android.content.ContentResolver;

import com.elneren.cart.AlbumCartItem;
import com.elneren.cart.CartItem;
import com.elneren.cart.PrintCartItem;
import com.elneren.utilidades.AppUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The items of the cart: prints (product 1) as PrintCartItem, any other product as AlbumCartItem.
 */
public class CartList {
    private final ArrayList<CartItem> items = new ArrayList<>();

    public CartList(JSONArray cart, ContentResolver contentResolver) {
        for (int i = 0; i < cart.length(); i++) {
            try {
                JSONObject item = cart.getJSONObject(i);
                // An entry whose item can't be read or built lands in the catch below and is
                // skipped, so the list may hold fewer items than the array.
                items.add(item.getInt("producto") == 1 ? new PrintCartItem(item, contentResolver) : new AlbumCartItem(item));
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(CartList.class.getName(), "Error leyendo item del carrito " + i, e);
            }
        }
    }

    public ArrayList<CartItem> getItems() {
        return items;
    }
}
