/*
 * Builds an AlertDialog around a single EditText. Add passes the text to onAdd, and Cancel only
 * closes the dialog. Subclasses change getTitle and onAdd to reuse the same dialog for other
 * names, as AddItemDialog does.
 */
package org.garlelor.zontek.sendshop.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import org.garlelor.zontek.sendshop.Constants;
import org.garlelor.zontek.sendshop.R;

/**
 * Asks for a name and hands it to the target fragment when Add is pressed. The name starts with
 * the ARG_FILE_NAME argument when there is one.
 */
public class AddShopDialog extends DialogFragment
{
	public interface AddShopDialogListener
	{
		void onAddButtonClick(String shopName);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final EditText txtName = new EditText(getActivity());
		// Arguments are optional: without them the box starts empty, and a missing key passes null
		// to setText, which also shows as empty.
		if (getArguments() != null)
		{
			txtName.setText(getArguments().getString(Constants.ARG_FILE_NAME));
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setView(txtName)
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The text is read at click time and passed on with no trimming or length
						// check, so rules on names belong to the listener.
						onAdd(txtName.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * Title resource used by onCreateDialog; subclasses override it.
	 */
	protected int getTitle()
	{
		return R.string.add_shop;
	}

	/**
	 * The target fragment must implement AddShopDialogListener, or the cast throws when Add is
	 * pressed.
	 */
	protected void onAdd(String name)
	{
		((AddShopDialogListener) getTargetFragment()).onAddButtonClick(name);
	}
}
