/*
 * Lists installed applications from the package manager, dropping any with the system flag.
 * Results come either as Application objects holding icon, label and launch intent, or as bare
 * labels. findApplicationByName rebuilds the full list on every call and searches it by label.
 * Application is parcelable but carries only its name through a parcel.
 */
package fr.braratec.pictureswatchface.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import fr.braratec.pictureswatchface.R;

import java.util.ArrayList;
import java.util.List;

public class PackagesUtils {

	private static List<ApplicationInfo> getInstalledApplicationsInfos(Context context) {
		return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
	}

	private static boolean isSystemPackage(ApplicationInfo applicationInfo){
		// Tests only the FLAG_SYSTEM bit of the flags mask.
		return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public static ArrayList<Application> getInstalledApplications(Context context){
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> infos = getInstalledApplicationsInfos(context);
		ArrayList<Application> apps = new ArrayList<>(infos.size());

		for (ApplicationInfo info: infos) {
			if (!isSystemPackage(info)) {
        // This app is recognised by label, so any other app whose label equals app_name is skipped
        // as well.
        String label = info.loadLabel(pm).toString();

        // skip this application itself
        if (!label.equals(context.getString(R.string.app_name))) {
          // The label is loaded a second time for the constructor. The launch intent is null for
          // packages with no launcher entry, so getStartIntent callers must check it.
          apps.add(new Application(
                  info.loadIcon(pm),
                  info.loadLabel(pm).toString(),
                  pm.getLaunchIntentForPackage(info.packageName)
          ));
        }
			}
		}

		return apps;
	}

	public static String[] getInstalledApplicationsNames(Context context){
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> infos = getInstalledApplicationsInfos(context);
		// System packages are skipped, so the array holds only non-system labels, in package
		// order, not getInstalledApplications. This app is not excluded here.
		ArrayList<String> apps = new ArrayList<>(infos.size());

		for (int i=0; i<infos.size(); i++) {
			if (!isSystemPackage(infos.get(i))) {
				apps.add(infos.get(i).loadLabel(pm).toString());
			}
		}

		return apps.toArray(new String[0]);
	}

  /**
   * Linear search by label over a freshly built list. It returns the first match, or null when
   * nothing matches, including when name is null.
   */
  public static Application findApplicationByName(Context context, String name) {
    ArrayList<Application> allApplications = getInstalledApplications(context);
    Application found = null;

    for (Application application : allApplications) {
      if ((application != null) && application.getName().equals(name)) {
        found = application;
        break;
      }
    }

    return found;
  }

	/**
	 * The name holds the app label, so two apps with the same label cannot be told apart.
	 */
	public static class Application implements Parcelable {

		private Drawable mIcon;
		private String   mName;
		private Intent   mStartIntent;

		public Application(Drawable icon, String name, Intent startIntent) {
			mIcon = icon;
			mName = name;
			mStartIntent = startIntent;
		}

    // only the name is parcelled
    public Application(Parcel source) {
      mName = source.readString();
    }

		public Drawable getIcon() {
			return mIcon;
		}

		public String getName() {
			return mName;
		}

		public Intent getStartIntent() {
			return mStartIntent;
		}

    @Override
    public int describeContents() {
      // 0 because no file descriptors are written.
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mName);
    }

    public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>() {
      @Override
      public Application createFromParcel(Parcel source) {
        // An Application rebuilt from a parcel has a null icon and a null start intent.
        return new Application(source);
      }

      @Override
      public Application[] newArray(int size) {
        return new Application[size];
      }
    };

		@Override
		public String toString() {
			return "name = " + getName() +
              ", icon = " + getIcon() +
              ", startIntent = " + getStartIntent();
		}
	}

}
