// Stand-in for android.support.v4.preference.PreferenceFragment (a third-party port of the
// framework's PreferenceFragment to support-v4 fragments, not served by any registry). Its caller,
// app/preference/SettingsFragment, calls addPreferencesFromResource(int) in onCreate and
// findPreference(CharSequence) from onViewCreated on, and overrides onCreate, onViewCreated,
// onAttach, onDetach and onStart (calling super in each).
//
// The framework android.preference classes do the work: a PreferenceManager bound to the activity
// (default SharedPreferences) inflates the XML, and the PreferenceScreen is bound to the ListView
// this fragment shows, which handles the clicks, the checkboxes and the list and text dialogs.
// PreferenceManager's constructor and inflateFromResource are hidden API, present in the android-all
// jar; dispatchActivityDestroy is package-private and is called by reflection.
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * Shows a hierarchy of preferences as a list.
 */
public class PreferenceFragment extends Fragment {

    /**
     * First request code the preferences may use for activities they start.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /**
     * Lets the preferences close the dialogs they still show.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Method dispatchActivityDestroy = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            dispatchActivityDestroy.setAccessible(true);
            dispatchActivityDestroy.invoke(mPreferenceManager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inflates the XML resource and adds its preferences to the ones shown.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
        if (mList != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }
}
