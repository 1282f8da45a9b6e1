/*
 * Base fragment whose back-press hook returns false unless a subclass overrides it.
 */
package fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    public boolean onBackPressed()
    {
        return false;
    }
}
