/*
 * Binds a CustomCheckboxPreference through the support library's PreferenceGroupAdapter, as a
 * settings screen would, and checks that a long title is shown in full and is not held to a single
 * line. The RecyclerView with a LinearLayoutManager serves only as the parent for creating the
 * view holder of position 0.
 */
package com.ixvomex.lunayapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	@Test
	public void settingsScreenBindsTheTitleOverSeveralLines() {
		final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
			android.R.style.Theme_Material_Light);
		// Applies the preference theme overlay so the layouts the adapter inflates find the
		// preference attributes they read.
		context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
		final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Download every track of the playlist when the screen opens");
		screen.addPreference(preference);

		final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
		final RecyclerView parent = new RecyclerView(context);
		parent.setLayoutManager(new LinearLayoutManager(context));
		final PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
		adapter.onBindViewHolder(holder, 0);

		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		assertEquals("Download every track of the playlist when the screen opens", title.getText().toString());
		// The title's maximum line count must differ from 1, so a long title can wrap.
		assertNotEquals(1, title.getMaxLines());
	}
}
