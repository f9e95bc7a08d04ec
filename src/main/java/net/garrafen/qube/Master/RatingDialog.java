/*
 * Lets the user pick up to five hashtags, either by tapping suggestions drawn from a JSON array or
 * by typing new ones into an editable tag group, and reports them as one '#'-joined string.
 * setRatingOptions stores the listener and the tag array and must run before onCreateDialog builds
 * the suggestion list. selectedTags is the shared state: suggestion taps and accepted typed tags
 * add to it, deletions remove from it, and the complete button concatenates it. Typed tags are
 * checked against a cached word list, and a rejected one is removed by redrawing the edit group
 * from selectedTags.
 */
package net.garrafen.qube.Master;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import me.gujun.android.taggroup.TagGroup;

import java.util.ArrayList;
import java.util.Random;

import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.chat.WordList;

import org.json.JSONArray;

public class RatingDialog extends DialogFragment implements View.OnClickListener
{
	private TagGroup tagGroup;
	private TagGroup editTagGroup;
	/**
	 * Suggestions shown in tagGroup; stays null when the tag array is null, because reading it
	 * throws before this is assigned.
	 */
	private String[] displayedTags;
	
	/**
	 * Tags the user has chosen, in order of choice; suggestion taps never add a duplicate.
	 */
	private ArrayList<String> selectedTags = new ArrayList<String>();
	private JSONArray tagsJson;

	private RatingListener listener;

	/**
	 * Only the listener and the tag array are kept; the subject and rating arguments are not
	 * stored.
	 */
	public void setRatingOptions(RatingListener listener, String subscribeType, String subject, float rating, JSONArray tags)
	{
		this.listener = listener;
		this.tagsJson = tags;
		
		subscribeType.equals("탈퇴회원");
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.ibtn_close:
			// With tags picked, closing first asks for confirmation; its OK button dismisses, its
			// cancel button leaves this dialog open.
			if(selectedTags.size() > 0){
				MessageDialog message = new MessageDialog();
				message.setMessage("창을 닫으면 입력한 해시태그가\n등록되지 않습니다.\n정말로 창을 닫겠습니까?");
				message.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
					
					@Override
					public void onButtonClick()
					{
						onDismiss(getDialog());
					}
				});
				message.setNegativeButton(android.R.string.cancel, new MessageDialog.ButtonClickListener() {
					
					@Override
					public void onButtonClick() {}
				});
				message.show(getFragmentManager(), "");
			}
			else
				onDismiss(getDialog());
			
			break;
			
		case R.id.bt_complete:
			if (listener != null) {
				// Prefixes each tag with '#': ["fun","kind"] gives "#fun#kind", and no tags gives
				// an empty string.
				StringBuffer result = new StringBuffer();
				for (int i = 0; i < selectedTags.size(); i++) {
					result.append("#");
					result.append(selectedTags.get(i));
				}
				listener.onTagsSelected(result.toString());
			}
			onDismiss(getDialog());
			break;
		}
	}
	
	// 프래그먼트 생성 초기 설
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.alert_fagment_m_rating);
		
		dialog.findViewById(R.id.ibtn_close).setOnClickListener(this);
		dialog.findViewById(R.id.bt_complete).setOnClickListener(this);
		
		tagGroup = (TagGroup)dialog.findViewById(R.id.tag_group);
		editTagGroup = (TagGroup)dialog.findViewById(R.id.tag_group_edit);
		try
		{
			// Three or fewer tags are all shown in array order, copied as they are without
			// stripping a leading '#'.
			if (tagsJson.length() <= 3)
			{
				displayedTags = new String[tagsJson.length()];
				for (int i = 0; i < tagsJson.length(); i++)
					displayedTags[i] = (String)tagsJson.get(i);
			}
			else
			{
				// pick up to 5 distinct random tags
				displayedTags = new String[Math.min(5, tagsJson.length())];
				// Indices already drawn; -1 never equals a drawn index, so unfilled slots never
				// count as a duplicate.
				int[] used = new int[]{ -1, -1, -1, -1, -1 };
				Random rand = new Random();
				// di advances only on a fresh index, so the loop redraws until every slot is
				// filled. Example: 7 tags give 5 slots, each filled by a distinct index from 0 to
				// 6; 4 tags give 4 slots, which is all of them in random order.
				for (int di = 0; di < displayedTags.length; ) {
					int aryNum = rand.nextInt(tagsJson.length());
					boolean dup = false;
					for (int i = 0; i < used.length; i++)
						if (used[i] == aryNum)
						{
							dup = true;
							break;
						}
					if (dup) {
						continue;
					}
					
					used[di] = aryNum;
					String tag = (String) tagsJson.get(aryNum);
					// In this branch a leading '#' is dropped before the tag is shown.
					if (tag.startsWith("#"))
						tag = tag.substring(1);
					displayedTags[di] = tag;
					di++;
				}
			}
		}
		catch (Exception e) {
			// A null array or a non-string element lands here; a null array leaves displayedTags
			// null, so the check below sets no suggestions.
			e.printStackTrace();
		}
		
		// 태그 UI처리
		if(displayedTags != null && displayedTags.length > 0){
			tagGroup.setTags(displayedTags);
		}
		
		tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
			@Override
			public void onTagClick(String tag) {
				// A tap is ignored once five tags are selected or when the tag is already chosen;
				// otherwise it is added and the edit group is redrawn from the list.
				if (selectedTags.size() >= 5)
					return;
				
				boolean duplicated = false;
				for (int i = 0; i < selectedTags.size(); i++)
				{
					String t = selectedTags.get(i);
					if (t.equals(tag))
					{
						duplicated = true;
						break;
					}
				}
				
				if (!duplicated)
				{
					selectedTags.add(tag);
					editTagGroup.setTags(selectedTags);
				}
			}
		});
		
		editTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
			
			@Override
			public void onDelete(TagGroup tutorGroup, String tag) {
				// Removes only the first equal entry, matching the single tag deleted from the
				// view.
				for(int i = 0; i < selectedTags.size(); i++){
					if(selectedTags.get(i).equals(tag)){
						selectedTags.remove(i);
						break;
					}
				}
			}
			@Override
			public void onAppend(TagGroup tagGroup, String tag) {
				// A non-empty result lists filtered words found in the typed tag and causes it to
				// be rejected; an empty result accepts it.
				String words = QubeUtils.extractTags(tag.trim(), WordList.getCachedWords()); 
			
				if(words.length() > 0){
					MessageDialog message = new MessageDialog();
					message.setMessage(getString(R.string.error_word_filter)+"\n"+words);
					message.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
						
						@Override
						public void onButtonClick(){}
					});
					message.show(getFragmentManager(), "");
					// Redrawing from selectedTags drops the rejected tag from the view, since it
					// was never added to the list.
					editTagGroup.setTags(selectedTags);
				}
				else
					selectedTags.add(tag);
			}
		});
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}
	
	public interface RatingListener
	{
		void onTagsSelected(String tags);
	}
}
