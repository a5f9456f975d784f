/*
 * Groups cart items into a list kept in ascending getOrder order, with type set to 1; addItems
 * appends a batch and sorts the whole list again.
 */
package com.elneren.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class SortedCartGroup extends CartItemBase
{
	public ArrayList<CartItemBase> items;

	public SortedCartGroup ( JSONObject json )
	{
		super ( json );
		type = 1;
		items = new ArrayList<>();
	}

	public void addItems ( ArrayList<CartItemBase> items )
	{
		this.items.addAll ( items );

		Collections.sort ( this.items, new Comparator<CartItemBase>()
		{
			@Override
			public int compare ( CartItemBase o1, CartItemBase o2 )
			{
				// Collections.sort is stable, so items with equal order keep the order in which
				// they were added.
				return o1.getOrder() == o2.getOrder() ? 0 : ( o1.getOrder() > o2.getOrder() ? 1 : -1 );
			}
		} );
	}
}
