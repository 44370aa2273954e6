/*
 * Shows a layout picker: four radio buttons each store a prefUILayout value from 1 to 4 and redraw
 * a preview, and a confirm button opens TeldeFenActivity with the path extras this activity was
 * started with. The preview is drawn by buildSampleBitmap on an off-screen canvas with icons
 * chosen by DrawableLayoutMapper, so it reflects the stored setting at the moment it is built.
 * FPService.savePreferences is called after every click.
 */
package com.teldefen;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.folderplayerpro.direct.R;

public class UISelectorFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Kept as a field so onClick can replace the preview after a layout change.
	 */
	public ImageView sampleImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated layout must contain the confirm button, the preview image and all four
		// radio buttons, or the calls on them below throw.
		View view = inflater.inflate(R.layout.fragment_uiselector, container, false);
		Button button = (Button) view.findViewById(R.id.uiselectedbutton);
		button.setOnClickListener(this);

		// Layout 1 is taken while none is chosen yet; a chosen layout stays, so the preview shows it.
		if (AppPreferences.getInt("prefUILayout") == 0) AppPreferences.setInt("prefUILayout", 1);

		sampleImage = (ImageView) view.findViewById(R.id.imageUISample);
		
		// Built after the layout value is fixed above, so the first preview already uses a chosen
		// layout.
		sampleImage.setImageBitmap(buildSampleBitmap());
		
		// Radio buttons
		RadioButton radioClassic = (RadioButton) view.findViewById(R.id.radioButton);
		radioClassic.setOnClickListener(this);

		RadioButton radioDark = (RadioButton) view.findViewById(R.id.radioButton2);
		radioDark.setOnClickListener(this);

		RadioButton radioDarkBlue = (RadioButton) view.findViewById(R.id.radioButton3);
		radioDarkBlue.setOnClickListener(this);

		RadioButton radioLight = (RadioButton) view.findViewById(R.id.radioButton4);
		radioLight.setOnClickListener(this);
		
		return view;
	}

	private Bitmap buildSampleBitmap() {
		// Preset the bitmap based on the device size
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		// Screen width sets the preview width, so the bitmap spans the full display.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		float scale = this.getResources().getDisplayMetrics().density;
		int width = displaymetrics.widthPixels;
		
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
				DrawableLayoutMapper.mapDrawableForLayout(R.drawable.playfolder));
		// The icon height drives every vertical measure below: a 96 px icon gives top 48, bitmap
		// height 192 and textBase 96.
		int iconSize = icon.getHeight();
		int top = iconSize / 2;
		
		int height = iconSize * 2;

		// Create bitmap buffer, all drawing is done to this, which is set in the sample ImageView
		Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// load background and icons etc
		Canvas buffCanvas = new Canvas(buffer);

		Paint linePaint = new Paint();
		Paint whiteLinePaint = new Paint();
		
		float textSize = 16.0f * scale;

		linePaint.setColor(0xFFDDDD44);
		whiteLinePaint.setColor(0xFFEEEEEE);
		Typeface bold = Typeface.DEFAULT_BOLD;

		linePaint.setTypeface(bold);
		linePaint.setAntiAlias(true);
		linePaint.setTextSize(textSize);

		Paint artistPaint = new Paint();
		artistPaint.setTypeface(bold);
		artistPaint.setAntiAlias(true);

		// Paint background lines etc.
		if(AppPreferences.getInt("prefUILayout") == 3)
			buffCanvas.drawRect(28, top + 20, width - 28, top + iconSize - 20, whiteLinePaint);
		// The icon is drawn after the optional layout 3 bar, so it stays on top of it.
		buffCanvas.drawBitmap(icon, 18, top, null);

		artistPaint.setColor(0xFFAAAAAA);		
		artistPaint.setTextSize(20f * scale);
		// Equals iconSize when it is even and one less when odd, placing the text lines around the
		// icon's vertical middle.
		int textBase = top + top;
		String playingString = this.getResources().getString(R.string.splash_songartist);
		buffCanvas.drawText(playingString, iconSize + 32, 
				textBase - 9, artistPaint);
		String fileString = this.getResources().getString(R.string.splash_songtitle);
		buffCanvas.drawText(fileString, iconSize + 32,
				textBase + 15 * scale + 9, artistPaint);

		float topLineStart = 8;
		float topLineEnd =  width - 8;
		float topLineY = top - 20;
		buffCanvas.drawLine(topLineStart, topLineY, topLineEnd, topLineY, artistPaint);
		int iconBottom = top + iconSize;
		float bottomLineY = iconBottom + 20;
		buffCanvas.drawLine(topLineEnd, bottomLineY, topLineStart, bottomLineY, artistPaint);
		
		linePaint.setStrokeWidth(2.0f * scale);

		// upper pointer line
		float x = height + 54;
		// The upper pointer runs from 36 px above the icon down to a dot below the text middle;
		// its x comes from the bitmap height, 246 for a 96 px icon.
		float y = textBase + 18;
		buffCanvas.drawLine(x,
				top - 36,
				x, y, linePaint);
		buffCanvas.drawCircle(x, y, 5f * scale, linePaint);

		// lower pointer line
		x = top + 14;
		// The lower pointer starts at a dot 9 dp below the middle and drops to the icon's bottom
		// edge.
		y = textBase + (18 * scale) / 2;
		buffCanvas.drawLine(x, y, x, 
				iconBottom,	linePaint);
		buffCanvas.drawCircle(x, y, 5f * scale, linePaint);

		// Hint texts sit one text size below the icon bottom and 18 dp lower again, plus one at
		// fixed y 54 near the top.
		String touchToRestart = this.getResources().getString(R.string.splash_touchtoplay);

		buffCanvas.drawText(touchToRestart, top, iconBottom + 1f * textSize,
				linePaint);
		
		String touchToNext = this.getResources().getString(R.string.splash_touchtogoinsidefolder);
		buffCanvas.drawText(touchToNext, iconSize, 54, linePaint);

		String backToStart = this.getResources().getString(R.string.splash_longtouchtorestart);
		buffCanvas.drawText(backToStart, top, iconBottom + (18 * scale) + 1f * textSize,
				linePaint);
				
		return buffer;
	}

	/**
	 * Looks the sibling up through the clicked view's parent, so all four radio buttons must share
	 * one parent; a missing id makes rb null and setChecked throw.
	 */
	void uncheckRadio(View v, int id)
	{
		View parent = (View) v.getParent();
		RadioButton rb = (RadioButton) parent.findViewById(id);
		rb.setChecked(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Each radio case clears the other three by hand, stores its layout number, then redraws
		// the preview, which reads the new stored value.
		switch (id)
		{
		case R.id.radioButton:
		{
			uncheckRadio(v, R.id.radioButton2);
			uncheckRadio(v, R.id.radioButton3);
			uncheckRadio(v, R.id.radioButton4);

			AppPreferences.setInt("prefUILayout", 1);
			sampleImage.setImageBitmap(buildSampleBitmap());
			break;
		}
		case R.id.radioButton2:
		{
			uncheckRadio(v, R.id.radioButton);
			uncheckRadio(v, R.id.radioButton3);
			uncheckRadio(v, R.id.radioButton4);

			AppPreferences.setInt("prefUILayout",2);
			sampleImage.setImageBitmap(buildSampleBitmap());
			break;
		}
		case R.id.radioButton3:
		{
			uncheckRadio(v, R.id.radioButton);
			uncheckRadio(v, R.id.radioButton2);
			uncheckRadio(v, R.id.radioButton4);

			AppPreferences.setInt("prefUILayout",3);
			sampleImage.setImageBitmap(buildSampleBitmap());
			break;
		}
		case R.id.radioButton4:
		{
			uncheckRadio(v, R.id.radioButton);
			uncheckRadio(v, R.id.radioButton2);
			uncheckRadio(v, R.id.radioButton3);

			AppPreferences.setInt("prefUILayout",4);
			sampleImage.setImageBitmap(buildSampleBitmap());
			break;
		}
		case R.id.uiselectedbutton:
		{
			// Carries over updatePath and updateFullPath from the intent this activity received;
			// absent extras pass on as null.
			Intent intent = new Intent(v.getContext(), TeldeFenActivity.class);
			// pass on in intent the path info, if any.
			Intent incomingIntent = getActivity().getIntent();
			intent.putExtra("updatePath", incomingIntent.getStringExtra("updatePath"));
			intent.putExtra("updateFullPath", incomingIntent.getStringExtra("updateFullPath"));

			startActivityForResult(intent, 0);
			getActivity().finish();
		}
		// The confirm case has no break and falls into default, which ends the switch.
		default:
			break;
		}
		// Runs for every click, including the confirm button after finish has been requested.
		FPService.savePreferences(v.getContext());
	}
}
