/*
 * Holds one point along a route: its labels, coordinates, icon, turn-arrow and lane-arrow image
 * paths, distance and time to the destination, and five announcement flags. setDirectionId presets
 * those flags for certain direction ids, and the copy constructor rebuilds iconId from the copied
 * direction id and icon path through getTurnIcon. deleteArrowFiles removes the arrow image files
 * and evicts them from RouteManager's bitmap cache. equals and hashCode cover every field, so two
 * placemarks stay equal only while all fields, flags included, match.
 */
package app.ui;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute.R;

import java.io.File;
import java.util.Arrays;

public final class Placemark {

	public String name = "";

	public String description = "";

	public String iconHref = "";

	public Integer directionId = null;

	public LatLng point = null;

	public Integer iconId = null;

	public Integer poiType = null;

	public String turnArrow = null;

	/**
	 * Fixed at two elements; the field is final, so the copy constructor copies values into it
	 * rather than replacing the array.
	 */
	public final int[] turnArrowSize = { 0, 0 };

	public float turnArrowDensity = 1.0f;

	public int[] laneAssistInfo = null;

	public String laneAssistArrows = null;

	public String targetName = "";

	public String targetSecondaryName = "";

	public int distToDest = -1;

	public float timeToDest = -1;

	public int arrayIndex = -1;

	public boolean announcedTurnApproaching = false;

	public boolean announcedTurnArrival = false;

	public boolean announcedTurnNow = false;

	public boolean announcedTurnArrivalReminder = false;

	public boolean announcedTurnInitial = false;

	public Placemark() {
	}

	/**
	 * Stores the id and, for ids 7 and 20 only, marks the approaching, arrival and now flags true
	 * while clearing the reminder and initial flags. Null or any other id leaves all five flags
	 * untouched, so flags set earlier survive a later id change. Example: setDirectionId(20)
	 * yields true, true, true, false, false; a later setDirectionId(3) keeps those values.
	 */
	public void setDirectionId(final Integer DirectionId) {
		directionId = DirectionId;
		// The null test must come first: comparing a null Integer with an int literal unboxes it
		// and throws NullPointerException.
		if ((directionId != null) && (directionId == 7 || directionId == 20)) {
			announcedTurnApproaching = true;
			announcedTurnArrival = true;
			announcedTurnNow = true;
			announcedTurnArrivalReminder = false;
			announcedTurnInitial = false;
		}
	}

	/**
	 * Compares every field, including iconId and all five announcement flags, so a placemark and
	 * its copy differ once either records an announcement. Arrays are compared by content and
	 * floats by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ. The getClass test
	 * rejects any non-Placemark argument.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final Placemark other = (Placemark) obj;
		if (announcedTurnApproaching != other.announcedTurnApproaching) {
			return false;
		}
		if (announcedTurnArrival != other.announcedTurnArrival) {
			return false;
		}
		if (announcedTurnArrivalReminder != other.announcedTurnArrivalReminder) {
			return false;
		}
		if (announcedTurnInitial != other.announcedTurnInitial) {
			return false;
		}
		if (announcedTurnNow != other.announcedTurnNow) {
			return false;
		}
		if (arrayIndex != other.arrayIndex) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (directionId == null) {
			if (other.directionId != null) {
				return false;
			}
		} else if (!directionId.equals(other.directionId)) {
			return false;
		}
		if (distToDest != other.distToDest) {
			return false;
		}
		if (iconId == null) {
			if (other.iconId != null) {
				return false;
			}
		} else if (!iconId.equals(other.iconId)) {
			return false;
		}
		if (poiType == null) {
			if (other.poiType != null) {
				return false;
			}
		} else if (!poiType.equals(other.poiType)) {
			return false;
		}
		if (iconHref == null) {
			if (other.iconHref != null) {
				return false;
			}
		} else if (!iconHref.equals(other.iconHref)) {
			return false;
		}
		if (laneAssistArrows == null) {
			if (other.laneAssistArrows != null) {
				return false;
			}
		} else if (!laneAssistArrows.equals(other.laneAssistArrows)) {
			return false;
		}
		// Arrays.equals counts two null lane arrays as equal and a null against a non-null array
		// as unequal.
		if (!Arrays.equals(laneAssistInfo, other.laneAssistInfo)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (point == null) {
			if (other.point != null) {
				return false;
			}
		} else if (!point.equals(other.point)) {
			return false;
		}
		if (targetName == null) {
			if (other.targetName != null) {
				return false;
			}
		} else if (!targetName.equals(other.targetName)) {
			return false;
		}
		if (targetSecondaryName == null) {
			if (other.targetSecondaryName != null) {
				return false;
			}
		} else if (!targetSecondaryName.equals(other.targetSecondaryName)) {
			return false;
		}
		if (Float.floatToIntBits(timeToDest) != Float
				.floatToIntBits(other.timeToDest)) {
			return false;
		}
		if (turnArrow == null) {
			if (other.turnArrow != null) {
				return false;
			}
		} else if (!turnArrow.equals(other.turnArrow)) {
			return false;
		}
		if (Float.floatToIntBits(turnArrowDensity) != Float
				.floatToIntBits(other.turnArrowDensity)) {
			return false;
		}
		if (!Arrays.equals(turnArrowSize, other.turnArrowSize)) {
			return false;
		}
		return true;
	}

	/**
	 * Folds the same fields that equals checks into one value with multiplier 31, so equal
	 * placemarks always hash alike; overflow simply wraps. Because the fields are mutable,
	 * changing one while the object sits in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans add 1231 for true and 1237 for false, the values Boolean.hashCode uses; from
		// result 1 a true flag gives 31 * 1 + 1231 = 1262.
		result = prime * result + (announcedTurnApproaching ? 1231 : 1237);
		result = prime * result + (announcedTurnArrival ? 1231 : 1237);
		result = prime * result + (announcedTurnArrivalReminder ? 1231 : 1237);
		result = prime * result + (announcedTurnInitial ? 1231 : 1237);
		result = prime * result + (announcedTurnNow ? 1231 : 1237);
		result = prime * result + arrayIndex;
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((directionId == null) ? 0 : directionId.hashCode());
		result = prime * result + distToDest;
		result = prime * result
				+ ((iconId == null) ? 0 : iconId.hashCode());
		result = prime * result
				+ ((poiType == null) ? 0 : poiType.hashCode());
		result = prime * result
				+ ((iconHref == null) ? 0 : iconHref.hashCode());
		result = prime
				* result
				+ ((laneAssistArrows == null) ? 0 : laneAssistArrows.hashCode());
		result = prime * result + Arrays.hashCode(laneAssistInfo);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((point == null) ? 0 : point.hashCode());
		result = prime * result
				+ ((targetName == null) ? 0 : targetName.hashCode());
		result = prime
				* result
				+ ((targetSecondaryName == null) ? 0 : targetSecondaryName
						.hashCode());
		result = prime * result + Float.floatToIntBits(timeToDest);
		result = prime * result
				+ ((turnArrow == null) ? 0 : turnArrow.hashCode());
		result = prime * result + Float.floatToIntBits(turnArrowDensity);
		result = prime * result + Arrays.hashCode(turnArrowSize);
		return result;
	}

	/**
	 * Builds a one-line dump of every field under labels that keep the TTPlacemark and m_ prefixes
	 * rather than the field names; arrays go through Arrays.toString so their contents appear
	 * instead of an identity string.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TTPlacemark [m_Name=");
		builder.append(name);
		builder.append(", m_Description=");
		builder.append(description);
		builder.append(", m_Iconhref=");
		builder.append(iconHref);
		builder.append(", m_DirectionId=");
		builder.append(directionId);
		builder.append(", m_IconId=");
		builder.append(iconId);
		builder.append(", m_PoiType=");
		builder.append(poiType);
		builder.append(", m_Point=");
		builder.append(point);
		builder.append(", m_LaneAssistInfo=");
		builder.append(Arrays.toString(laneAssistInfo));
		builder.append(", m_LaneAssistArrows=");
		builder.append(laneAssistArrows);
		builder.append(", m_TargetName=");
		builder.append(targetName);
		builder.append(", m_TargetSecondaryName=");
		builder.append(targetSecondaryName);
		builder.append(", m_DistToDest=");
		builder.append(distToDest);
		builder.append(", m_TimeToDest=");
		builder.append(timeToDest);
		builder.append(", m_ArrayIndex=");
		builder.append(arrayIndex);
		builder.append(", m_TurnArrow=");
		builder.append(turnArrow);
		builder.append(", m_TurnArrowSize=");
		builder.append(Arrays.toString(turnArrowSize));
		builder.append(", m_TurnArrowDensity=");
		builder.append(turnArrowDensity);
		builder.append(", m_AnnouncedTurnApproaching=");
		builder.append(announcedTurnApproaching);
		builder.append(", m_AnnouncedTurnArrival=");
		builder.append(announcedTurnArrival);
		builder.append(", m_AnnouncedTurnNow=");
		builder.append(announcedTurnNow);
		builder.append(", m_AnnouncedTurnArrivalReminder=");
		builder.append(announcedTurnArrivalReminder);
		builder.append(", m_AnnouncedTurnInitial=");
		builder.append(announcedTurnInitial);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Maps a turn type to a direction drawable, checking the numeric switch first and, when
	 * turnType is null or unlisted, searching filePath for a known bitmap file name; returns null
	 * if neither matches. It reads no fields, so the caller must store the result. Example:
	 * turnType 29 gives direction_bear_left whatever the path, while turnType 15 with a path
	 * ending "/vmerge.bmp" falls through to direction_merge.
	 */
	public final Integer getTurnIcon(final String filePath, final Integer turnType) {
		// This local shadows the iconId field, which this method leaves unchanged.
		Integer iconId = null;
		if (turnType != null) {
			switch (turnType) {
				case 3:
				case 26:
				case 30: {
					iconId = R.drawable.direction_turn_right;
					break;
				}

				case 1:
				case 24:
				case 28: {
					iconId = R.drawable.direction_turn_left;
					break;
				}

				case 2:
				case 25:
				case 29: {
					iconId = R.drawable.direction_bear_left;
					break;
				}

				case 4:
				case 27:
				case 31: {
					iconId = R.drawable.direction_bear_right;
					break;
				}

				case 7: {
					iconId = R.drawable.direction_continue;
					break;
				}

				case 10: {
					iconId = R.drawable.direction_uturn_left;
					break;
				}

				case 11: {
					iconId = R.drawable.direction_uturn_right;
					break;
				}

				case 5:
				case 17:
				case 18:
				case 19:
				case 23:
				case 34:
				case 35: {
					iconId = R.drawable.direction_exit;
					break;
				}

				case 32: {
					iconId = R.drawable.direction_exit_left;
					break;
				}

				case 33: {
					iconId = R.drawable.direction_exit_right;
					break;
				}

				case 6: {
					iconId = R.drawable.direction_merge;
					break;
				}

				case 36: {
					iconId = R.drawable.direction_merge_left;
					break;
				}

				case 37: {
					iconId = R.drawable.direction_merge_right;
					break;
				}

				case 8:
				case 13:
				case 14: {
					iconId = R.drawable.direction_info_start;
					break;
				}

				case 9: {
					iconId = R.drawable.direction_info_end;
					break;
				}

				case 12: {
					iconId = R.drawable.direction_info_via;
					break;
				}
			}
		}

		// filePath must be non-null on this path, or contains throws NullPointerException. The
		// leading slash in each name keeps "/vturnleft.bmp" from matching a path ending in
		// "/vuturnleft.bmp".
		if (iconId == null) {
			if (filePath.contains("/vbearleft.bmp")) {
				iconId = R.drawable.direction_bear_left;
			} else if (filePath.contains("/vbearright.bmp")) {
				iconId = R.drawable.direction_bear_right;
			} else if (filePath.contains("/vcontinue.bmp")) {
				iconId = R.drawable.direction_continue;
			} else if (filePath.contains("/vend.bmp")) {
				iconId = R.drawable.direction_info_end;
			} else if (filePath.contains("/vexit.bmp")) {
				iconId = R.drawable.direction_exit;
			} else if (filePath.contains("/vinfo.bmp")) {
				iconId = R.drawable.direction_exit;
			} else if (filePath.contains("/vmerge.bmp")) {
				iconId = R.drawable.direction_merge;
			} else if (filePath.contains("/vstart.bmp")) {
				iconId = R.drawable.direction_info_start;
			} else if (filePath.contains("/vturnleft.bmp")) {
				iconId = R.drawable.direction_turn_left;
			} else if (filePath.contains("/vturnright.bmp")) {
				iconId = R.drawable.direction_turn_right;
			} else if (filePath.contains("/vuturnleft.bmp")) {
				iconId = R.drawable.direction_uturn_left;
			} else if (filePath.contains("/vuturnright.bmp")) {
				iconId = R.drawable.direction_uturn_right;
			}
		}

		return iconId;
	}

	/**
	 * Copies another placemark. Strings, the point and the arrow paths are shared, while lane info
	 * and arrow size get their own arrays. iconId is not copied but recomputed from the copied
	 * iconHref and directionId. Both copies then name the same arrow files, so deleteArrowFiles on
	 * one removes files the other still refers to.
	 */
	public Placemark(final Placemark original) {
		this.name = original.name;
		this.description = original.description;
		this.iconHref = original.iconHref;
		// Goes through setDirectionId, which may preset the announcement flags; those are reset
		// below and finally overwritten by the original's flags, so the copy ends with the
		// original's values.
		this.setDirectionId(original.directionId);
		this.point = original.point;
		// Runs after iconHref and directionId are set so it uses the copied values; with a null or
		// unlisted directionId, a null iconHref would throw here.
		this.iconId = this.getTurnIcon(this.iconHref, this.directionId);
		this.poiType = original.poiType;
		this.turnArrow = null;
		this.turnArrowSize[0] = 0;
		this.turnArrowSize[1] = 0;
		this.turnArrowDensity = 1.0f;
		this.laneAssistInfo = null;
		this.laneAssistArrows = null;
		this.point = original.point;
		this.targetName = original.targetName;
		this.targetSecondaryName = original.targetSecondaryName;
		this.distToDest = original.distToDest;
		this.timeToDest = original.timeToDest;
		this.arrayIndex = original.arrayIndex;
		this.announcedTurnApproaching = false;
		this.announcedTurnArrival = false;
		this.announcedTurnNow = false;
		this.announcedTurnArrivalReminder = false;
		this.announcedTurnInitial = false;

		this.turnArrow = original.turnArrow;
		System.arraycopy(original.turnArrowSize, 0, this.turnArrowSize, 0,
				original.turnArrowSize.length);
		this.turnArrowDensity = original.turnArrowDensity;
		// A fresh array keeps later edits to one copy's lane info from showing in the other; a
		// null original leaves the null set above.
		if (original.laneAssistInfo != null) {
			this.laneAssistInfo = new int[original.laneAssistInfo.length];
			System.arraycopy(original.laneAssistInfo, 0, this.laneAssistInfo,
					0, original.laneAssistInfo.length);
		}
		this.laneAssistArrows = original.laneAssistArrows;
		this.announcedTurnApproaching = original.announcedTurnApproaching;
		this.announcedTurnArrival = original.announcedTurnArrival;
		this.announcedTurnNow = original.announcedTurnNow;
		this.announcedTurnArrivalReminder = original.announcedTurnArrivalReminder;
		this.announcedTurnInitial = original.announcedTurnInitial;
	}

	/**
	 * Returns true only when a turn-arrow path is set and placemarkType is 17 or higher: 17 to 19
	 * match the explicit cases and larger values the default branch. Example: type 18 or 25 with a
	 * path gives true; type 16, or any type without a path, gives false. The type comes from the
	 * argument, not from directionId.
	 */
	public boolean hasTurnArrow(final int placemarkType) {
		if (this.turnArrow != null) {
			switch (placemarkType) {
				case 17:
				case 18:
				case 19: {
					return true;
				}
				default: {
					if (placemarkType > 19) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the lane-arrow and turn-arrow image files, evicts each path from RouteManager's
	 * bitmap cache and nulls the field, so a second call does nothing. File.delete's result is
	 * ignored, so a missing file still leads to eviction and clearing.
	 */
	public void deleteArrowFiles() {
		if (this.laneAssistArrows != null) {
			final File originalLaneAssistArrows = new File(this.laneAssistArrows);
			originalLaneAssistArrows.delete();
			RouteManager.getInstance().removeCachedBitmap(this.laneAssistArrows);
			this.laneAssistArrows = null;
		}
		if (this.turnArrow != null) {
			final File originalTurnArrow = new File(this.turnArrow);
			originalTurnArrow.delete();
			RouteManager.getInstance().removeCachedBitmap(this.turnArrow);
			this.turnArrow = null;
		}
	}
}
