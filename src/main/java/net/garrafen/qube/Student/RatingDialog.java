/*
 * Collects a one-to-five star rating and up to five tags for a named target, and reports them
 * through OnRatedListener when the complete button is pressed. setOnRatedListener must run before
 * the dialog is built, because onCreateDialog reads the title and tag list it stores. Suggested
 * tags from that list fill tagGroup. Tapping a suggestion or typing a tag into editTagGroup adds
 * it to selectedTags, which editTagGroup mirrors. The five star buttons call setRating, which
 * keeps rateStates and rating in step.
 */
package net.garrafen.qube.Student;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import me.gujun.android.taggroup.TagGroup;

import java.util.ArrayList;
import java.util.Random;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.MessageDialog.ButtonClickListener;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.WordList;

import org.json.JSONArray;

public class RatingDialog extends DialogFragment implements android.view.View.OnClickListener{
	
	public interface OnRatedListener {
		public void onRated(float rate, String tags);
	}
	
	private String title;
	
	private JSONArray tagsJson;
	private TagGroup tagGroup;
	private TagGroup editTagGroup;
	
	private String[] tagNames;
	/**
	 * Tags chosen so far, in the order picked. Both the tap handler and the append handler keep it
	 * to at most five entries with no duplicates.
	 */
	private ArrayList<String> selectedTags = new ArrayList<String>();
	
	private ImageButton[] rateButtons = new ImageButton[5];
	/**
	 * One flag per star, 1 for full and 0 for empty. All start full, matching the starting rating
	 * of 5.
	 */
	private int[] rateStates = {1,1,1,1,1};
	
	private OnRatedListener callback;
	private int rating = 5;
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		dialog.setContentView(R.layout.alert_fagment_s_rating);
		
		// title
		((TextView) dialog.findViewById(R.id.tv_title)).setText(String.format(getString(R.string.alert_s_rating_title), title));
		
		// close alert button
		ImageButton btClose = (ImageButton) dialog.findViewById(R.id.ibtn_close);
		
		// complete button
		Button btComplete = (Button) dialog.findViewById(R.id.bt_complete);
		
		// add event
		btClose.setOnClickListener(this);
		btComplete.setOnClickListener(this);
		
		// tags
		tagGroup = (TagGroup) dialog.findViewById(R.id.tag_group);
		editTagGroup = (TagGroup) dialog.findViewById(R.id.tag_group_edit);
		
		try {
			// With three or fewer entries, every tag is shown in list order exactly as given,
			// including any leading #.
			if(tagsJson.length() <= 3) {
				tagNames = new String[tagsJson.length()];
				
				for(int i=0; i<tagsJson.length(); i++) {
					tagNames[i] = (String) tagsJson.get(i);
				}
			} else {
				// never ask for more distinct tags than the list holds
				tagNames = new String[Math.min(5, tagsJson.length())];
				// Indices already drawn. -1 marks an empty slot; nextInt never returns -1, so the
				// duplicate scan only matches real picks.
				int[] tags = {-1, -1, -1, -1, -1};
				
				Random random = new Random();
				int index = 0;
				int randomNum = -1;
				boolean isDuplicate = false;
				String tagName = "";
				
				while(index < tagNames.length) {
					// Draws again until the index differs from every earlier pick. Example: six
					// tags give five distinct indices from 0..5, and four tags give all four in
					// random order.
					do {
						if(isDuplicate)
							isDuplicate = false;
						
						randomNum = random.nextInt(tagsJson.length());
						
						for(int i=0; i<tags.length; i++) {
							if(tags[i] == randomNum) {
								isDuplicate = true;
								break;
							}
						}
					} while(isDuplicate);
					
					tags[index] = randomNum;
					tagName = (String) tagsJson.get(randomNum);
					
					if(tagName.startsWith("#"))
						tagName = tagName.substring(1);
					
					tagNames[index++] = tagName;
				}
			}
		} catch(Exception e) {
			// Any failure here is printed and skipped. If the tag list was never set, tagNames
			// stays null, and the check below then leaves tagGroup without tags.
			e.printStackTrace();
		}
		
		if(tagNames != null && tagNames.length > 0)
			tagGroup.setTags(tagNames);
		
		tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
			
			@Override
			public void onTagClick(String tag) {
				// Taps after the fifth chosen tag, or on a tag already chosen, change nothing.
				if(selectedTags.size() < 5) {
					boolean isExist = false;

					for(int i=0; i<selectedTags.size(); i++) {
						if(selectedTags.get(i).equals(tag)) {
							isExist = true;
							break;
						}
					}

					if(!isExist) {
						selectedTags.add(tag);
						editTagGroup.setTags(selectedTags);
					}
				}
			}
		});
		
		editTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
			
			@Override
			public void onAppend(TagGroup tagGroup, final String tag) {
				// A typed tag that matches a cached filter word is rejected, and so is a sixth or
				// repeated one. Resetting the edit group from selectedTags removes it from view again.
				String matched = QubeUtils.extractTags(tag.trim(), WordList.getCachedWords());
				
				if(matched.length() > 0) {
					final MessageDialog popup = new MessageDialog();
					popup.setMessage(getString(R.string.error_word_filter) + "\n" + matched);
					popup.setPositiveButton(android.R.string.ok, new ButtonClickListener() {
						@Override
						public void onButtonClick() {}
					});
					popup.show(getFragmentManager(), "");
				} else if(selectedTags.size() < 5 && !selectedTags.contains(tag)) {
					selectedTags.add(tag);
					return;
				}
				
				// The group is redrawn after TagGroup has added its next input tag, since adding one
				// while it exists throws.
				editTagGroup.post(new Runnable() {
					@Override
					public void run() {
						editTagGroup.setTags(selectedTags);
					}
				});
			}
			
			@Override
			public void onDelete(TagGroup tagGroup, String tag) {
				// Removes only the first equal entry. selectedTags holds no duplicates, so that is
				// the one that was shown.
				for(int i=0; i<selectedTags.size(); i++) {
					if(selectedTags.get(i).equals(tag)) {
						selectedTags.remove(i);
						break;
					}
				}
			}
		});
		
		rateButtons[0] = (ImageButton) dialog.findViewById(R.id.ibtn_rate_00);
		rateButtons[1] = (ImageButton) dialog.findViewById(R.id.ibtn_rate_01);
		rateButtons[2] = (ImageButton) dialog.findViewById(R.id.ibtn_rate_02);
		rateButtons[3] = (ImageButton) dialog.findViewById(R.id.ibtn_rate_03);
		rateButtons[4] = (ImageButton) dialog.findViewById(R.id.ibtn_rate_04);
		
		rateButtons[0].setOnClickListener(this);
		rateButtons[1].setOnClickListener(this);
		rateButtons[2].setOnClickListener(this);
		rateButtons[3].setOnClickListener(this);
		rateButtons[4].setOnClickListener(this);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Stars below r become full and stars above it become empty, while star r toggles. Example:
	 * from five full stars, r = 2 gives states 1,1,0,0,0 and rating 2; tapping r = 2 again makes
	 * it full, for rating 3. rating is recounted from the states each time, and each button's
	 * image follows its state.
	 */
	private void setRating(int r) {
		rating = 0;

		for(int i=0; i<rateStates.length; i++) {
			
			if(i < r) {
				rateStates[i] = 1;
				++rating;
			} else if(i == r) {
				if(rateStates[i] == 0) {
					rateStates[i] = 1;
					++rating;
				}
				else
					rateStates[i] = 0;
			} else
				rateStates[i] = 0;
			
			if(rateStates[i] == 0)
				rateButtons[i].setImageResource(R.drawable.rate_empty);
			else
				rateButtons[i].setImageResource(R.drawable.rate_full);
		}
	}
	
	/**
	 * Stores the listener, title and tag list that onCreateDialog reads, so it has to be called
	 * before the dialog is shown.
	 */
	public void setOnRatedListener(OnRatedListener c, String t, String img, JSONArray tags) {
		callback = c;
		tagsJson = tags;
		title = t;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
    	{
    	case R.id.ibtn_close:
    		break;
    	case R.id.bt_complete:
    		if(callback != null) {
    			// Tags are sent as one string with # before each one: a and b give #a#b, and no
    			// tags give an empty string.
    			StringBuffer tags = new StringBuffer();
    			
    			for(int i=0; i<selectedTags.size(); i++) {
    				tags.append("#").append(selectedTags.get(i));
    			}
    			
    			callback.onRated(rating, tags.toString());
    		}
    		
    		break;
    	// Star taps return early so the dialog stays open. Only close and complete fall through to
    	// the dismiss call below.
    	case R.id.ibtn_rate_00:
    		setRating(0);
    		return;
    	case R.id.ibtn_rate_01:
    		setRating(1);
    		return;
    	case R.id.ibtn_rate_02:
    		setRating(2);
    		return;
    	case R.id.ibtn_rate_03:
    		setRating(3);
    		return;
    	case R.id.ibtn_rate_04:
    		setRating(4);
    		return;
    	default:
    		return;
    	}
    	
    	onDismiss(getDialog());
	}

}
