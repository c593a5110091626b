/*
 * Builds an edit form for a category, made of a name field and a color picker, and moves values
 * between it and a ModelCategory. The constructor creates the widgets, fills them through load,
 * then stacks them in a vertical layout inside a scroll view. isModified compares the name and
 * color with the first model of the passed vector, and save writes both back into mModel.
 */
package net.ixsaza.pocketinformant.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCategory;

public class ControllerCategory extends BaseController
{
	ModelCategory	mModel;
	TextView		mNameLabel;
	TextView		mNameField;
	ColorPicker		mColor;
	ScrollView		mScrollParent;
	ViewGroup		mParentView;
	
	public ControllerCategory( Context ctx, MainDbInterface db, ModelCategory model )
	{
		super( ctx, db, true );
		
		mModel				= model;
		mNameLabel			= Utils.getTextLabel( ctx, R.string.label_category_name );
		// When FLAG_READ_ONLY is set in the flags, the name is shown in a plain TextView and
		// cannot be edited. The same bit test picks the styling below, which keeps the EditText
		// casts in the else branch valid.
		mNameField			= ( model.getFlags() & ModelCategory.FLAG_READ_ONLY ) != 0 
								? new TextView( mCtx ) : new EditText( mCtx );
		if ( ( model.getFlags() & ModelCategory.FLAG_READ_ONLY ) != 0 )
		{
			// Enlarges the text to 1.3 times its current size and removes the background.
			mNameField.setTextSize( Utils.unScaleFloat( mNameField.getTextSize()*1.3f ) );
			mNameField.setBackgroundColor( Color.TRANSPARENT );
		}
		else
		{
			( (EditText)mNameField ).setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
			( (EditText)mNameField ).setSingleLine( false );
		}
		mColor				= new ColorPicker( mCtx, R.string.label_color, true );
		
		load(false);
		
		mScrollParent = new ScrollView( mCtx );
		mParentView = new LinearLayout( mCtx );
		( (LinearLayout)mParentView ).setOrientation( LinearLayout.VERTICAL );
		mScrollParent.addView( mParentView );
		mParentView.addView( mNameLabel );
		mParentView.addView( mNameField );
		mParentView.addView( mColor );
	}

	@Override
	public View getParentView()
	{
		return mScrollParent;
	}
	
	@Override
	public ViewGroup getLayoutView()
	{
		return mParentView;
	}
	
	@Override
	public void load( boolean applyingTemplate )
	{
		mNameField.setText( mModel.getName() );
		mColor.setColor( mModel.getColor() );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}

	@Override
	public boolean isModified( Vector< BaseModel > model )
	{
		ModelCategory m = (ModelCategory)model.elementAt( 0 );
		// A change to either the name or the color counts as modified. Only the first model in the
		// vector is checked.
		return !m.getName().equals( mNameField.getText().toString() ) || 
				!m.getColor().equals( mColor.getColor() );
	}

	@Override
	public void save()
	{
		// Also runs for a read-only name, in which case it writes back the text that load put in
		// the view.
		mModel.setName( mNameField.getText().toString() );
		mModel.setColor( mColor.getColor() );
	}
}
