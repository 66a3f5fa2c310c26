/*
 * Creator for ParcelImpl objects: reading goes through the library's own CREATOR, and newArray
 * returns arrays typed as ParcelImpl.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        // ParcelImpl(Parcel) is protected; the library's own CREATOR calls it.
        return ParcelImpl.CREATOR.createFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
