/*
 * Lists quiz achievements in a ListView and lets the user switch between two sets: the one from
 * getCompleteAchievements and the one from getCorrectAchievements. The list starts on the complete
 * set. Each set has an active view and an inactive view, and clicking the inactive one reloads the
 * adapter from the DAO and swaps which view of each pair is visible. The themed background is
 * applied on every start.
 */
package com.torvibex.container.daos_quiz.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItemDao;
import com.torvibex.container.daos_quiz.quiz_db.QuizDbHelperProvider;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.List;

public class DoasAchievementFragment extends Fragment {

	private View rootView;
	private AchievementAdapter adapter;
	/**
	 * Holds only the first list loaded in onCreateView; later switches hand new lists straight to
	 * the adapter, so this field does not follow them.
	 */
	private List<AchievementItem> achievements = new ArrayList<>();
	private AchievementItemDao achievementDao;
	private LinearLayout completeNotActive;
	private LinearLayout correctNotActive;
	private LinearLayout correctActive;
	private LinearLayout completeActive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.doas_achievement_fragment, null);
		getActivity().setTitle(R.string.quiz_achievement_awards);
		achievementDao = QuizDbHelperProvider.getHelper(getContext()).getAchievementItemDao();
		achievements = achievementDao.getCompleteAchievements();
		adapter = new AchievementAdapter(getContext(), achievements);
		((ListView) rootView.findViewById(R.id.achievement_list)).setAdapter(adapter);
		completeActive = (LinearLayout) rootView.findViewById(R.id.complete_active);
		completeNotActive = (LinearLayout) rootView.findViewById(R.id.complete_not_active);
		correctNotActive = (LinearLayout) rootView.findViewById(R.id.correct_not_active);
		correctActive = (LinearLayout) rootView.findViewById(R.id.correct_active);
		// Each tap reloads from the database, so achievements earned in the meantime show up; the
		// four visibility calls leave one view of each pair shown and the other gone.
		completeNotActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setItems(achievementDao.getCompleteAchievements());
				// notifyDataSetChanged is the standard adapter call that makes the ListView rebind
				// its rows from the new items.
				adapter.notifyDataSetChanged();
				completeActive.setVisibility(View.VISIBLE);
				completeNotActive.setVisibility(View.GONE);
				correctNotActive.setVisibility(View.VISIBLE);
				correctActive.setVisibility(View.GONE);
			}
		});
		// Mirrors the handler above for the correct-answer set: the correct pair becomes active
		// and the complete inactive view becomes tappable again.
		correctNotActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setItems(achievementDao.getCorrectAchievements());
				adapter.notifyDataSetChanged();
				completeActive.setVisibility(View.GONE);
				completeNotActive.setVisibility(View.VISIBLE);
				correctNotActive.setVisibility(View.GONE);
				correctActive.setVisibility(View.VISIBLE);
			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		showBanner();
	}

	private void showBanner() {
		ThemeSelector selector = BrandSpecs.getInstance().getDefaultTheme();
		// With no default theme, the root keeps the background from its layout.
		if (selector != null) {
			selector.applyBackground(true, rootView);
		}
	}
}
