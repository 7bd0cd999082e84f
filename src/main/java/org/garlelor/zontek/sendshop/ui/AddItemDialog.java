/*
 * Reuses AddShopDialog's name box and buttons under its own title, and hands the name to a target
 * fragment that must implement AddItemDialogListener.
 */
package org.garlelor.zontek.sendshop.ui;

import org.garlelor.zontek.sendshop.R;

/**
 * Asks for an item's name, starting with the picked file's name.
 */
public class AddItemDialog extends AddShopDialog
{
	public interface AddItemDialogListener
	{
		void onAddButtonClick(String itemName);
	}

	@Override
	protected int getTitle()
	{
		return R.string.add_item;
	}

	/**
	 * A target that is not an AddItemDialogListener throws ClassCastException when Add is pressed.
	 */
	@Override
	protected void onAdd(String name)
	{
		((AddItemDialogListener) getTargetFragment()).onAddButtonClick(name);
	}
}
