package com.quadatec.futurehistory.ui.views.tourlist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.sights.SightDetailFragment;

import java.util.List;

public class SightPagerAdapter extends FragmentStatePagerAdapter
{

  /**
   * Null until setSights is called, so setSights has to run before the pager asks for the count.
   */
  private List<Sight> sights;

  public SightPagerAdapter(
      FragmentManager fm)
  {
    // Only the fragment of the current page reaches the resumed state.
    super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
  }

  @Override
  public int getCount()
  {
    return sights.size();
  }

  @Override
  public Fragment getItem(int position)
  {
    return SightDetailFragment.newInstance(sights.get(position));
  }

  /**
   * Calculates the index of a sight.
   *
   * @param sight The sight.
   * @return The index, or -1 if not existing.
   */
  public int indexOfSight(Sight sight)
  {
    for (int i = 0; i < sights.size(); ++i)
    {
      // Matches by id, not identity, so a different Sight object with the same id is found.
      if (sights.get(i).getId() == sight.getId())
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the sight under a given position.
   *
   * @param position The sight position.
   * @return The sight.
   */
  public Sight getSight(int position)
  {
    // Throws for an out-of-range position, unlike BaseSightAdapter.getSight.
    return sights.get(position);
  }

  /**
   * Updates the sights
   *
   * @param sights The sights.
   */
  public void setSights(List<Sight> sights)
  {
    // Keeps the caller's list without copying and without notifying.
    this.sights = sights;
  }

}
