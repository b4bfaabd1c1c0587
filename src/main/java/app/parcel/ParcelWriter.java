/*
 * Writes fields into a Parcel in a tagged layout where each field starts with one int header
 * holding its id in the low 16 bits. Fixed-size values put their byte size in the high 16 bits.
 * Variable-size values set those bits to all ones and follow the header with a length int, which
 * is back-patched once the payload is written. beginHeader and finishBlock wrap a whole object the
 * same way, with its fields written between the two calls.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/*
 * Helper class to "pack" Parcelable entities in binary format.
 */
public abstract class ParcelWriter {
	
	public static int beginHeader(Parcel parcel) {
		// Returns the position just after the length placeholder; pass it unchanged to finishBlock
		// once all fields are written.
		return writeBlockStart(parcel, 20293);
	}

	public static void finishBlock(Parcel parcel, int headerEnd) {
		endBlock(parcel, headerEnd);
	}
	
	public static void writeBoolean(Parcel parcel, int id, boolean val) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(val ? 1 : 0);
	}
	
	public static void writeBundle(Parcel parcel, int id, Bundle val, boolean allowNull) {
		// With allowNull, a null becomes a header with size 0 and no payload; without it, nothing
		// at all is written for the field. The other nullable writers follow the same rule.
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		parcel.writeBundle(val);
		endBlock(parcel, pos);
	}
	
	public static void writeBinder(Parcel parcel, int id, IBinder val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		parcel.writeStrongBinder(val);
		endBlock(parcel, pos);
	}
	
	public static void writeInt(Parcel parcel, int id, int val) {
		writeHeader(parcel, id, 4);
		parcel.writeInt(val);
	}
	
	public static void writeIntArray(Parcel parcel, int id, int[] val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		parcel.writeIntArray(val);
		endBlock(parcel, pos);
	}
	
	public static void writeLong(Parcel parcel, int id, long val) {
		writeHeader(parcel, id, 8);
		parcel.writeLong(val);
	}
	
	public static void writeLongObject(Parcel parcel, int id, Long val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		writeHeader(parcel, id, 8);
		parcel.writeLong(val);
	}
	
	public static void writeParcelable(Parcel parcel, int id, Parcelable val, int flags, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		val.writeToParcel(parcel, flags);
		endBlock(parcel, pos);
	}
	
	public static void writeString(Parcel parcel, int id, String val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		parcel.writeString(val);
		endBlock(parcel, pos);
	}
	
	public static void writeStringList(Parcel parcel, int id, List<String> val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
				return;
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		parcel.writeStringList(val);
		endBlock(parcel, pos);
	}
	
	/**
	 * Layout is the block header, then the element count, then for each element either 0 for null,
	 * or the element's byte length followed by its data.
	 */
	public static void writeParcelableArray(Parcel parcel, int id, Parcelable[] arr, int flags, boolean allowNull) {
		if (arr == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		int length = arr.length;
		
		parcel.writeInt(length);
		for (int i=0; i<length; i++) {
			Parcelable val = arr[i];
			if (val == null) {
				parcel.writeInt(0);
			} else {
				writeNestedParcelable(parcel, val, flags);
			}
		}
		endBlock(parcel, pos);
	}
	
	public static void writeParcelableList(Parcel parcel, int id, List<? extends Parcelable> val, boolean allowNull) {
		if (val == null) {
			if (allowNull) {
				writeHeader(parcel, id, 0);
			}
			return;
		}
		int pos = writeBlockStart(parcel, id);
		int length = val.size();
		parcel.writeInt(length);
		for (int i=0; i<length; i++) {
			Parcelable obj = val.get(i);
			if (obj == null) {
				parcel.writeInt(0);
			} else {
				// List elements are always written with flags 0.
				writeNestedParcelable(parcel, obj, 0);
			}
		}
		endBlock(parcel, pos);
	}
	
	private static int writeBlockStart(Parcel parcel, int id) {
		// Setting the upper 16 bits to ones marks a variable-size field. The id is expected to fit
		// in the low 16 bits, because any higher bits it has are overwritten with ones.
		parcel.writeInt(0xffff0000 | id);
		
		// Placeholder for the payload length, filled in by endBlock.
		parcel.writeInt(0);
		int pos = parcel.dataPosition();

		return pos;
	}

	/**
	 * Patches the length into the int just before start. Example: header at 100, placeholder at
	 * 104, start 108; a payload ending at 120 writes 12 at 104, then moves back to 120 so later
	 * writes append.
	 */
	private static void endBlock(Parcel parcel, int start) {
		int end = parcel.dataPosition();
		
		parcel.setDataPosition(start - 4);
		
		parcel.writeInt(end - start);
		parcel.setDataPosition(end);
	}

	private static void writeHeader(Parcel parcel, int id, int size) {
		// Example: id 3 with size 4 gives 0x00040003; an id of 65536 or more would spill into the
		// size bits.
		parcel.writeInt(id | (size << 16));
	}

	private static void writeNestedParcelable(Parcel parcel, Parcelable obj, int flags) {
		int begin = parcel.dataPosition();
		// Temporary value, later replaced by the byte length that writeToParcel produced, measured
		// from just after this int; an object that writes one int gets 4.
		parcel.writeInt(1);
		
		int pos = parcel.dataPosition();
		obj.writeToParcel(parcel, flags);

		int end = parcel.dataPosition();
		parcel.setDataPosition(begin);
		
		parcel.writeInt(end - pos);

		parcel.setDataPosition(end);
	}

}
