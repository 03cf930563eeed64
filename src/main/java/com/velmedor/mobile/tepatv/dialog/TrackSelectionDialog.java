/*
 * A caller checks willHaveContent, then builds the dialog with createForTrackSelector, which
 * stores the selector and the dismiss listener. When the dialog is shown, onCreateDialog lists
 * every audio track as a single-track override and marks the one currently set. Picking an entry
 * sets that override on the selector and dismisses the dialog, which calls the listener. The
 * selector is shared with the player, so the new parameters reach the playing media.
 */
package com.velmedor.mobile.tepatv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velmedor.mobile.tepatv.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lets the user pick the audio track of what the player plays, from the selector's mapped tracks. */
public class TrackSelectionDialog extends DialogFragment {
    private DefaultTrackSelector mTrackSelector;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private List<TrackSelectionOverride> mTracks;

    // No selector yet (no player made) has no tracks to offer either.
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        return trackSelector != null && !audioTracks(trackSelector).isEmpty();
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
                                                              DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.mTrackSelector = trackSelector;
        dialog.mOnDismissListener = onDismissListener;
        return dialog;
    }

    // Each audio track as the override that selects it, renderer by renderer and group by group.
    private static List<TrackSelectionOverride> audioTracks(DefaultTrackSelector trackSelector) {
        List<TrackSelectionOverride> tracks = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // A null mapping, before any tracks are known, gives an empty list.
        for (int r = 0; info != null && r < info.getRendererCount(); r++) {
            if (info.getRendererType(r) != C.TRACK_TYPE_AUDIO)
                continue;
            TrackGroupArray groups = info.getTrackGroups(r);
            // Each track index becomes its own override, so a group with two tracks gives two
            // entries.
            for (int g = 0; g < groups.length; g++)
                for (int t = 0; t < groups.get(g).length; t++)
                    tracks.add(new TrackSelectionOverride(groups.get(g), t));
        }
        return tracks;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is kept so that the index of a clicked name picks the override at the same
        // position.
        mTracks = audioTracks(mTrackSelector);
        String[] names = new String[mTracks.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            TrackSelectionOverride track = mTracks.get(i);
            // Each override here holds exactly one index, so get(0) is its track.
            Format format = track.mediaTrackGroup.getFormat(track.trackIndices.get(0));
            // Label first, then the language's display name unless it is undetermined, else the
            // home_audio_track string with the 1-based position; for example an unlabelled third
            // track shows position 3.
            names[i] = format.label != null ? format.label
                    : format.language != null && !format.language.equals(C.LANGUAGE_UNDETERMINED)
                    ? new Locale(format.language).getDisplayLanguage()
                    : getString(R.string.home_audio_track) + " " + (i + 1);
            // The entry whose override is currently set for its group is checked; with none,
            // checked stays -1 and no entry is marked.
            if (track.equals(mTrackSelector.getParameters().overrides.get(track.mediaTrackGroup)))
                checked = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_audio_track)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setOverrideForType replaces any override already set for the audio type,
                        // so one audio choice holds at a time.
                        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setOverrideForType(mTracks.get(which)));
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener given to createForTrackSelector is called with no null check, so it must
        // not be null.
        mOnDismissListener.onDismiss(dialog);
    }
}
