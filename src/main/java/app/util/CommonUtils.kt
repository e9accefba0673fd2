/*
 * Gathers unrelated static helpers and a few interface implementations on one open class, whose
 * companion holds shared fields, cached reflection state and constant tables. The Parcel writers
 * give each field an int header carrying its id and byte length; a variable-length value is
 * reserved by beginVariableBlock and back-filled by endVariableBlock, so those two calls must
 * bracket the value's bytes. The colour helpers convert sRGB channels to linear light and XYZ, and
 * the checkers build IndexOutOfBounds messages. Instance methods map cursor rows to event records,
 * size card padding from its drawable and rewrite a View's visibility bits through a reflected
 * field.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AppOpsManager
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.appcompat.widget.WithHint
import androidx.cardview.widget.CardView
import com.teltavio.calendar.R
import com.google.gson.internal.ObjectConstructor
import attributes.AttributeResolver
import cardview.CardShadowConstants
import cardview.CardViewDelegate
import cardview.RoundRectDrawable
import colors.ColorHelper
import constraints.ConstraintContainer
import constraints.ConstraintWidget
import events.EventRecordFactory
import events.ExecutorProvider
import helpers.PackageNameMatcher
import j4.Factory
import jvm.ClassReference
import lunar.LunarLatitudeTerm
import lunar.LunarTerm
import priority.PriorityMapper
import reflect.KClass
import resources.ResourceUtil
import runtime.TransportComponent
import savedstate.SavedStateOwner
import app.effect.CameraRotation
import app.effect.ShadowDelegateLegacy
import app.effect.ShadowDrawable
import shape.ShapePath
import solver.LinearSystem
import strings.Strings
import transport.CursorMapper
import transport.Encoding
import viewcompat.ViewCallbacks
import viewcompat.ViewCompat
import viewcompat.ViewInfo
import java.lang.reflect.Field
import java.util.Arrays
import java.util.Collections
import java.util.TreeSet
import java.util.WeakHashMap
import java.util.concurrent.Executors
import kotlin.math.pow

open class CommonUtils : ObjectConstructor<Any>, ViewCallbacks, Factory, CursorMapper, TransportComponent.ComponentListener {

    /**
     * Each call returns a new, empty TreeSet with natural ordering, so anything later added to it
     * must be mutually Comparable.
     */
    override fun construct(): Any {
        return TreeSet<Any>()
    }

    open fun buildPath(first: Float, second: Float, path: ShapePath) {
            throw NullPointerException()
    }

    companion object {
        @JvmField
        var context: Context? = null

        @JvmField
        var cachedValue: Boolean? = null

        @JvmField
        var viewFlagsField: Field? = null

        @JvmField
        var viewFlagsFetched = false

        @JvmField
        val lockOne = CommonUtils()

        @JvmField
        val lockTwo = CommonUtils()

        /**
         * Three-slot scratch array shared through the companion, so every user of it sees the same
         * slots.
         */
        @JvmField
        val tempFlags = BooleanArray(3)

        /**
         * Zero-length array that toObjectArray returns for empty input instead of allocating a new
         * one.
         */
        @JvmField
        val emptyObjectArray = arrayOfNulls<Any>(0)

        @JvmField
        val lockThree = CommonUtils()

        /** Plays the animators together, led by an empty animator that spans the longest of them. */
        @JvmStatic
        fun playTogetherWithTotalDuration(set: AnimatorSet, list: ArrayList<Animator>) {
            // The filler animator's length is the latest end time among the inputs, where each end
            // time is start delay plus duration; for example, 300 ms after a 100 ms delay and 350
            // ms with no delay give 400 ms.
            val size = list.size
            var totalDuration = 0L
            for (index in 0 until size) {
                val animator = list[index]
                val startDelay = animator.startDelay
                totalDuration = Math.max(totalDuration, animator.duration + startDelay)
            }
            val animator: Animator = ValueAnimator.ofInt(0, 0)
            animator.setDuration(totalDuration)
            // The caller's list is changed in place: the filler animator is inserted at index 0
            // before the whole list goes to the set.
            list.add(0, animator)
            set.playTogether(list)
        }

        @JvmStatic
        fun setShadowElevation(view: View, elevation: Float) {
            val background = view.background
            // A background that is not a ShadowDrawable is left alone, so the call does nothing
            // for ordinary views.
            if (background is ShadowDrawable) {
                background.setShadowSize(elevation)
            }
        }

        @JvmStatic
        fun refreshShadowPadding(view: View) {
            val background = view.background
            if (background is ShadowDrawable) {
                syncParentElevation(view, background)
            }
        }

        @JvmStatic
        fun syncParentElevation(view: View, drawable: ShadowDrawable) {
            val shadowConfig = drawable.state.shadowConfig
            if (shadowConfig != null && shadowConfig.enabled) {
                var parent: ViewParent? = view.parent
                var elev = 0f
                while (parent is View) {
                    val parentView = parent as View
                    val viewInfos: WeakHashMap<View, ViewInfo> = ViewCompat.viewInfoMap
                    elev += ViewCompat.ViewCompatApi21.getElevation(parentView)
                    parent = parent.parent
                }
                val shadowState = drawable.state
                if (shadowState.parentElevation != elev) {
                    shadowState.parentElevation = elev
                    drawable.updateShadow()
                }
            }
        }

        @JvmStatic
        fun setOnBackPressedDispatcherOwner(view: View, owner: OnBackPressedDispatcherOwner) {
            // Stores the owner as a tag on this view; code that looks it up by the same id can
            // find it from here.
            view.setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, owner)
        }

        @JvmStatic
        fun setSavedStateRegistryOwner(view: View, owner: SavedStateOwner) {
            view.setTag(R.id.view_tree_saved_state_registry_owner, owner)
        }

        /** Rotates the vector in place by the angle around the given axis (0, 1 or 2). */
        @JvmStatic
        fun rotateVectorComponents(angle: Double, axis: Int, vector: DoubleArray) {
            // Works like a plane rotation of the two components other than the axis. For example,
            // axis 2 gives indices 0 and 1, so with angle π/2 the vector (1, 0, z) becomes (0, 1,
            // z).
            val sin = Math.sin(angle)
            val cos = Math.cos(angle)
            val firstIndex = (axis + 1) % 3
            val secondIndex = (axis + 2) % 3
            // Both old components are read before either is written, because each new value needs
            // both old ones.
            val first = vector[firstIndex]
            val second = vector[secondIndex]
            vector[secondIndex] = first * sin + second * cos
            vector[firstIndex] = first * cos - second * sin
        }

        @JvmStatic
        fun beginVariableBlock(parcel: Parcel, id: Int): Int {
            // The header's upper 16 bits are all ones, so the length is not packed in the header
            // but sits in the next int, written as 0 here and overwritten by endVariableBlock. The
            // returned position, where the content starts, must be passed to endVariableBlock.
            parcel.writeInt(id or -65536)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        @JvmStatic
        fun writeBoolean(parcel: Parcel, id: Int, value: Boolean) {
            // 262144 is 4 shifted left by 16, so the header packs the id in the low bits and a
            // 4-byte payload length in the high bits, matching the single int written next.
            parcel.writeInt(id or 262144)
            parcel.writeInt(if (value) 1 else 0)
        }

        @JvmStatic
        fun writeIBinder(parcel: Parcel, id: Int, binder: IBinder?) {
            // A null binder writes nothing at all, so the field is simply absent from the parcel
            // and not written as null.
            if (binder == null) return
            val start = beginVariableBlock(parcel, id)
            parcel.writeStrongBinder(binder)
            endVariableBlock(parcel, start)
        }

        @JvmStatic
        fun writeInt(parcel: Parcel, id: Int, value: Int) {
            // Same inline header as writeBoolean: 4 bytes of payload, packed into the header's
            // upper 16 bits.
            parcel.writeInt(id or 262144)
            parcel.writeInt(value)
        }

        @JvmStatic
        fun writeLong(parcel: Parcel, id: Int, value: Long) {
            // 524288 is 8 shifted left by 16, matching the 8 bytes that writeLong adds.
            parcel.writeInt(id or 524288)
            parcel.writeLong(value)
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, id: Int, parcelable: Parcelable?, flags: Int) {
            // As with the other nullable writers, null leaves no header or bytes in the parcel.
            if (parcelable == null) return
            val start = beginVariableBlock(parcel, id)
            parcelable.writeToParcel(parcel, flags)
            endVariableBlock(parcel, start)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, s: String?) {
            if (s == null) return
            val start = beginVariableBlock(parcel, id)
            parcel.writeString(s)
            endVariableBlock(parcel, start)
        }

        @JvmStatic
        fun writeParcelableArray(parcel: Parcel, id: Int, array: Array<Parcelable?>?, flags: Int) {
            // Layout inside the block is the element count followed by each element; a null
            // element is a lone 0, and any other element is a length-prefixed record from
            // writeParcelableWithSize.
            if (array == null) return
            val start = beginVariableBlock(parcel, id)
            val length = array.size
            parcel.writeInt(length)
            for (index in 0 until length) {
                val parcelable = array[index]
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    writeParcelableWithSize(parcel, parcelable, flags)
                }
            }
            endVariableBlock(parcel, start)
        }

        @JvmStatic
        fun writeParcelableList(parcel: Parcel, id: Int, list: List<*>?) {
            if (list == null) return
            val start = beginVariableBlock(parcel, id)
            val size = list.size
            parcel.writeInt(size)
            for (index in 0 until size) {
                // Each element is cast to Parcelable, so a non-null element of another type throws
                // ClassCastException partway through, after the header and count are already
                // written. Elements are written with flags 0.
                val parcelable = list[index] as Parcelable?
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    writeParcelableWithSize(parcel, parcelable, 0)
                }
            }
            endVariableBlock(parcel, start)
        }

        @JvmStatic
        fun interleaveStrings(first: String, second: String): String {
            // The first string must be exactly as long as the second or one character longer;
            // anything else is rejected before any building starts.
            if (first.length - second.length !in 0..1) throw IllegalArgumentException("Invalid input received")
            val sb = StringBuilder(first.length + second.length)
            // Takes characters alternately, first string first; for example "abc" and "xy" give
            // "axbyc", and the last character of a longer first string has no partner.
            for (i in first.indices) {
                sb.append(first[i])
                if (second.length > i) {
                    sb.append(second[i])
                }
            }
            return sb.toString()
        }

        @JvmStatic
        fun endVariableBlock(parcel: Parcel, start: Int) {
            // Goes back to the placeholder int just before the start position, writes the
            // content's byte length there and returns to the end, so writing continues after the
            // block. For example, a block starting at 8 and ending at 20 stores 12 at position 4.
            val dataPosition = parcel.dataPosition()
            parcel.setDataPosition(start - 4)
            parcel.writeInt(dataPosition - start)
            parcel.setDataPosition(dataPosition)
        }

        @JvmStatic
        fun padTwoDigits(n: Int): String {
            // Only values 0 to 9 get a leading zero: 7 gives "07" and 12 stays "12".
            return if (n > 9) "$n" else "0$n"
        }

        @JvmStatic
        fun firstEntryAsMap(map: LinkedHashMap<*, *>): Map<*, *> {
            // Takes the first entry in insertion order. An empty map makes next() throw
            // NoSuchElementException.
            val entry = map.entries.iterator().next()
            return Collections.singletonMap(entry.key, entry.value)
        }

        /**
         * Copies the collection into the given array, or into a new one of the same component type
         * when it is too small; the slot after the last element is cleared when the array is reused.
         */
        @JvmStatic
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var index = 0
            // An empty collection yields the caller's array, with slot 0 cleared when the array
            // has one.
            if (size == 0) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                var result: Array<Any?>
                // The caller's array is reused when it can hold the reported size. Otherwise a new
                // array of the same component type is made by reflection, so the result keeps the
                // caller's element type.
                if (size <= array.size) {
                    result = array
                } else {
                    result = (java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>)
                }

                while (true) {
                    result[index++] = iterator.next()
                    if (index >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // Grows by about half when the iterator yields more elements than size
                        // reported; for example, 4 filled slots grow to (13 >>> 1) = 6. Using ushr
                        // keeps an overflowed product non-negative, and a length that does not
                        // grow is capped at 2147483645, or OutOfMemoryError is thrown once the
                        // index reaches that cap.
                        var newLen = ((index * 3) + 1) ushr 1
                        if (newLen <= index) {
                            if (index >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                            newLen = 2147483645
                        }
                        result = Arrays.copyOf(result, newLen)
                    } else if (!iterator.hasNext()) {
                        // The iterator ended early. A reused caller array gets null after the last
                        // element, marking where the copied data stops; an array allocated here is
                        // trimmed to exactly the count.
                        return if (result == array) {
                            array[index] = null
                            array
                        } else {
                            Arrays.copyOf(result, index)
                        }
                    }
                }
            }
            // Reached only when size was positive but the iterator yielded nothing, so the result
            // is treated like an empty collection.
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }

        /** Copies the collection into a new array, growing it if the iterator yields more elements than the size. */
        @JvmStatic
        fun toObjectArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            // Unlike toTypedArray, the result is always an Array<Any?>, and an empty collection or
            // an empty iterator returns the shared emptyObjectArray.
            var result = emptyObjectArray
            if (size == 0) {
                return result
            }
            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                return result
            }
            result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Same growth rule as toTypedArray: about 1.5 times the filled count, capped
                    // at 2147483645.
                    var newLen = ((index * 3) + 1) ushr 1
                    if (newLen <= index) {
                        if (index >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newLen = 2147483645
                    }
                    result = Arrays.copyOf(result, newLen)
                } else if (!iterator.hasNext()) {
                    // Fewer elements than size were yielded, so the array is trimmed to the count
                    // actually filled.
                    return Arrays.copyOf(result, index)
                }
            }
        }

        @JvmStatic
        fun writeParcelableWithSize(parcel: Parcel, parcelable: Parcelable, flags: Int) {
            val dataPosition = parcel.dataPosition()
            // Writes 1 as a placeholder and then overwrites it with the content's byte length, so
            // each element is preceded by its size; a reader can tell this from the 0 written for
            // null elements.
            parcel.writeInt(1)
            val contentStart = parcel.dataPosition()
            parcelable.writeToParcel(parcel, flags)
            val contentEnd = parcel.dataPosition()
            // Returning to the placeholder and then to contentEnd leaves the position after the
            // element, ready for the next write.
            parcel.setDataPosition(dataPosition)
            parcel.writeInt(contentEnd - contentStart)
            parcel.setDataPosition(contentEnd)
        }

        @JvmStatic
        fun minLabLuminance(): Float {
            // Under the CIE Lab formula, this is the Y value for lightness 50: ((50 + 16) / 116)³
            // × 100 ≈ 0.1842 × 100 ≈ 18.42.
            return Math.pow((50.0f + 16.0) / 116.0, 3.0).toFloat() * 100.0f
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            val s: String
            // The index must be in [0, size). For example, index 5 with size 5 fails with "index
            // (5) must be less than size (5)".
            if (index >= 0 && index < size) {
                return
            } else {
                if (index >= 0) {
                    // A negative size is treated as the caller's error and gets
                    // IllegalArgumentException; that check is reached only when the index is
                    // non-negative.
                    if (size < 0) {
                        throw IllegalArgumentException(String.format("negative size: %s", size))
                    } else {
                        s = Strings.format("%s (%s) must be less than size (%s)", "index", index, size)
                    }
                } else {
                    s = Strings.format("%s (%s) must not be negative", "index", index)
                }
            }
            throw IndexOutOfBoundsException(s)
        }

        @JvmStatic
        fun checkRangeIndices(start: Int, end: Int, size: Int) {
            val str: String
            // Accepts 0 ≤ start ≤ end ≤ size, so an empty range such as start = end = size passes.
            // The message names the first bad value in order: start, then end, then their order.
            // For example, start 2, end 1, size 5 gives "end index (1) must not be less than start
            // index (2)".
            if (start < 0 || end < start || end > size) {
                str = if (start < 0 || start > size) {
                    badPositionMessage(start, size, "start index")
                } else {
                    if (end < 0 || end > size) {
                        badPositionMessage(end, size, "end index")
                    } else {
                        Strings.format("end index (%s) must not be less than start index (%s)", end, start)
                    }
                }
                throw IndexOutOfBoundsException(str)
            }
        }

        @JvmStatic
        fun badPositionMessage(index: Int, size: Int, desc: String): String {
            // Builds the message but throws it only for a negative size; callers throw the
            // returned message themselves.
            return if (index < 0) {
                Strings.format("%s (%s) must not be negative", desc, index)
            } else if (size >= 0) {
                Strings.format("%s (%s) must not be greater than size (%s)", desc, index, size)
            } else {
                throw IllegalArgumentException(String.format("negative size: %s", size))
            }
        }

        @JvmStatic
        fun checkArgument(expr: Boolean) {
            if (!expr) {
                throw IllegalArgumentException()
            }
        }

        /** Pins each dimension of the widget that matches its constraints to fixed positions in the system. */
        @JvmStatic
        fun resolveMatchConstraint(container: ConstraintContainer, system: LinearSystem, widget: ConstraintWidget) {
            val left = widget.leftAnchor
            val top = widget.topAnchor
            // Both resolutions are reset to -1 first, so an axis that is not pinned below keeps
            // -1, and pinned axes are marked 2.
            widget.horizontalResolution = -1
            widget.verticalResolution = -1
            // An axis is pinned only when the container's behaviour on it is not 2 and the
            // widget's is 4.
            if (container.dimensionBehaviours[0] != 2) {
                val r = widget.dimensionBehaviours[0]
                if (r == 4) {
                    val margin = left.margin
                    // The widget spans from its left margin to the container's current width minus
                    // its right margin. For example, width 300 with margins 10 and 20 gives x 10
                    // and width 270, raised to minWidth when that is larger.
                    val q = container.currentWidth() - widget.rightAnchor.margin
                    left.solverVariable = system.createObjectVariable(left)
                    widget.rightAnchor.solverVariable = system.createObjectVariable(widget.rightAnchor)
                    // The anchor variables are fixed by equalities, so the solver keeps these
                    // positions and does not optimise them.
                    system.addEquality(left.solverVariable, margin)
                    system.addEquality(widget.rightAnchor.solverVariable, q)
                    widget.horizontalResolution = 2
                    widget.x = margin
                    val dimension: Int = q - margin
                    widget.width = dimension
                    val minWidth: Int = widget.minWidth
                    if (dimension < minWidth) {
                        widget.width = minWidth
                    }
                }
            }
            if (container.dimensionBehaviours[1] != 2) {
                val r2 = widget.dimensionBehaviours[1]
                if (r2 == 4) {
                    val margin2 = top.margin
                    // Same span rule as the horizontal case, using the container's current height
                    // with the top and bottom margins.
                    val z = container.currentHeight() - widget.bottomAnchor.margin
                    top.solverVariable = system.createObjectVariable(top)
                    widget.bottomAnchor.solverVariable = system.createObjectVariable(widget.bottomAnchor)
                    system.addEquality(top.solverVariable, margin2)
                    system.addEquality(widget.bottomAnchor.solverVariable, z)
                    // The baseline is also pinned, at top margin plus baseline distance, when the
                    // widget has a positive baseline distance or its visibility is 8.
                    if (widget.baselineDistance > 0 || widget.visibility == 8) {
                        val baseline = widget.baselineAnchor
                        baseline.solverVariable = system.createObjectVariable(baseline)
                        system.addEquality(widget.baselineAnchor.solverVariable, widget.baselineDistance + margin2)
                    }
                    widget.verticalResolution = 2
                    widget.y = margin2
                    val dimension2: Int = z - margin2
                    widget.height = dimension2
                    val minHeight: Int = widget.minHeight
                    if (dimension2 < minHeight) {
                        widget.height = minHeight
                    }
                }
            }
        }

        /** Returns 0 when the permission and its app op are granted, -1 when denied and -2 when the app op is denied. */
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            val myPid = android.os.Process.myPid()
            val myUid = android.os.Process.myUid()
            var packageName = context.packageName
            val checkPermission = context.checkPermission(permission, myPid, myUid)
            // Starts as -1 and stays -1 when the platform permission check returns -1, so the
            // app-op step is reached only for a granted permission.
            var result = -1
            if (checkPermission != -1) {
                val op = androidx.core.app.f_2.d(permission)
                // A null op means no app op applies to this permission, so the permission check
                // alone decides and the result becomes 0.
                if (op != null) {
                    // When the context has no package name, the first package registered for this
                    // uid is used; a uid with no packages returns -1.
                    if (packageName == null) {
                        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                        if (packagesForUid == null || packagesForUid.size <= 0) {
                            return result
                        }
                        packageName = packagesForUid[0]
                    }
                    val currentUid = android.os.Process.myUid()
                    val currentPackageName = context.packageName
                    var mode: Int
                    if (currentUid == myUid && PackageNameMatcher.matches(currentPackageName, packageName)) {
                        // On API 29 and above, the op mode is checked for the calling uid first
                        // and, only if that gives 0, checked again for this process's uid. Any
                        // nonzero mode ends as -2.
                        if (Build.VERSION.SDK_INT >= 29) {
                            val manager = androidx.core.app.g_2.c(context)
                            mode = androidx.core.app.g_2.a(manager, op, Binder.getCallingUid(), packageName)
                            if (mode == 0) {
                                mode = androidx.core.app.g_2.a(manager, op, myUid, androidx.core.app.g_2.b(context))
                            }
                        } else {
                            mode = androidx.core.app.f_2.c(
                                androidx.core.app.f_2.a(context, AppOpsManager::class.java), op, packageName
                            )
                        }
                    } else {
                        mode = androidx.core.app.f_2.c(
                            androidx.core.app.f_2.a(context, AppOpsManager::class.java), op, packageName
                        )
                    }
                    if (mode != 0) {
                        return -2
                    }
                }
                // Reached when the permission is granted and either no op applies or the op's mode
                // was 0.
                result = 0
            }
            return result
        }

        @JvmStatic
        fun clamp(value: Int, min: Int, max: Int): Int {
            // Assumes min ≤ max; when min > max, a value below min returns min even though it
            // exceeds max.
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        /**
         * Five-entry coefficient array; the sun array's last entry is 0.
         */
        @JvmField
        val moonMeanLongitudeCoeffs = doubleArrayOf(
            218.3164477, 481267.88123421, -0.0015786, 1.85583502e-06, -1.53388349e-08
        )
        @JvmField
        val moonElongationCoeffs = doubleArrayOf(
            297.8501921, 445267.1114034, -0.0018819, 1.83194472e-06, -8.84447e-09
        )
        @JvmField
        val sunMeanAnomalyCoeffs = doubleArrayOf(
            357.5291092, 35999.0502909, -0.0001536, 4.08329931e-08, 0.0
        )
        @JvmField
        val moonMeanAnomalyCoeffs = doubleArrayOf(
            134.9633964, 477198.8675055, 0.0087414, 1.43474081e-05, -6.79717238e-08
        )
        @JvmField
        val moonArgumentCoeffs = doubleArrayOf(
            93.272095, 483202.0175233, -0.0036539, -2.83607487e-07, 1.15833247e-09
        )
        /**
         * Each LunarTerm takes four small integers and then two larger integer coefficients; some
         * entries have 0 as one of the coefficients.
         */
        @JvmField
        val lunarLongitudeTerms =
            arrayOf(
                // Longitude terms
                LunarTerm(0, 0, 1, 0, 6288774, -20905335),
                LunarTerm(2, 0, -1, 0, 1274027, -3699111),
                LunarTerm(2, 0, 0, 0, 658314, -2955968),
                LunarTerm(0, 0, 2, 0, 213618, -569925),
                LunarTerm(0, 1, 0, 0, -185116, 48888),
                LunarTerm(0, 0, 0, 2, -114332, -3149),
                LunarTerm(2, 0, -2, 0, 58793, 246158),
                LunarTerm(2, -1, -1, 0, 57066, -152138),
                LunarTerm(2, 0, 1, 0, 53322, -170733),
                LunarTerm(2, -1, 0, 0, 45758, -204586),
                LunarTerm(0, 1, -1, 0, -40923, -129620),
                LunarTerm(1, 0, 0, 0, -34720, 108743),
                LunarTerm(0, 1, 1, 0, -30383, 104755),
                LunarTerm(2, 0, 0, -2, 15327, 10321),
                LunarTerm(0, 0, 1, 2, -12528, 0),
                LunarTerm(0, 0, 1, -2, 10980, 79661),
                LunarTerm(4, 0, -1, 0, 10675, -34782),
                LunarTerm(0, 0, 3, 0, 10034, -23210),
                LunarTerm(4, 0, -2, 0, 8548, -21636),
                LunarTerm(2, 1, -1, 0, -7888, 24208),
                LunarTerm(2, 1, 0, 0, -6766, 30824),
                LunarTerm(1, 0, -1, 0, -5163, -8379),
                LunarTerm(1, 1, 0, 0, 4987, -16675),
                LunarTerm(2, -1, 1, 0, 4036, -12831),
                LunarTerm(2, 0, 2, 0, 3994, -10445),
                LunarTerm(4, 0, 0, 0, 3861, -11650),
                LunarTerm(2, 0, -3, 0, 3665, 14403),
                LunarTerm(0, 1, -2, 0, -2689, -7003),
                LunarTerm(2, 0, -1, 2, -2602, 0),
                LunarTerm(2, -1, -2, 0, 2390, 10056),
                LunarTerm(1, 0, 1, 0, -2348, 6322),
                LunarTerm(2, -2, 0, 0, 2236, -9884),
                LunarTerm(0, 1, 2, 0, -2120, 5751),
                LunarTerm(0, 2, 0, 0, -2069, 0),
                LunarTerm(2, -2, -1, 0, 2048, -4950),
                LunarTerm(2, 0, 1, -2, -1773, 4130),
                LunarTerm(2, 0, 0, 2, -1595, 0),
                LunarTerm(4, -1, -1, 0, 1215, -3958),
                LunarTerm(0, 0, 2, 2, -1110, 0),
                LunarTerm(3, 0, -1, 0, -892, 3258),
                LunarTerm(2, 1, 1, 0, -810, 2616),
                LunarTerm(4, -1, -2, 0, 759, -1897),
                LunarTerm(0, 2, -1, 0, -713, -2117),
                LunarTerm(2, 2, -1, 0, -700, 2354),
                LunarTerm(2, 1, -2, 0, 691, 0),
                LunarTerm(2, -1, 0, -2, 596, 0),
                LunarTerm(4, 0, 1, 0, 549, -1423),
                LunarTerm(0, 0, 4, 0, 537, -1117),
                LunarTerm(4, -1, 0, 0, 520, -1571),
                LunarTerm(1, 0, -2, 0, -487, -1739),
                LunarTerm(2, 1, 0, -2, -399, 0),
                LunarTerm(0, 0, 2, -2, -381, -4421),
                LunarTerm(1, 1, 1, 0, 351, 0),
                LunarTerm(3, 0, -2, 0, -340, 0),
                LunarTerm(4, 0, -3, 0, 330, 0),
                LunarTerm(2, -1, 2, 0, 327, 0),
                LunarTerm(0, 2, 1, 0, -323, 1165),
                LunarTerm(1, 1, -1, 0, 299, 0),
                LunarTerm(2, 0, 3, 0, 294, 0),
                LunarTerm(2, 0, -1, -2, 0, 8752),
            )

        /**
         * Each LunarLatitudeTerm takes four small integers and one integer coefficient.
         */
        @JvmField
        val lunarLatitudeTerms =
            arrayOf(
                // Latitude terms
                LunarLatitudeTerm(0, 0, 0, 1, 5128122),
                LunarLatitudeTerm(0, 0, 1, 1, 280602),
                LunarLatitudeTerm(0, 0, 1, -1, 277693),
                LunarLatitudeTerm(2, 0, 0, -1, 173237),
                LunarLatitudeTerm(2, 0, -1, 1, 55413),
                LunarLatitudeTerm(2, 0, -1, -1, 46271),
                LunarLatitudeTerm(2, 0, 0, 1, 32573),
                LunarLatitudeTerm(0, 0, 2, 1, 17198),
                LunarLatitudeTerm(2, 0, 1, -1, 9266),
                LunarLatitudeTerm(0, 0, 2, -1, 8822),
                LunarLatitudeTerm(2, -1, 0, -1, 8216),
                LunarLatitudeTerm(2, 0, -2, -1, 4324),
                LunarLatitudeTerm(2, 0, 1, 1, 4200),
                LunarLatitudeTerm(2, 1, 0, -1, -3359),
                LunarLatitudeTerm(2, -1, -1, 1, 2463),
                LunarLatitudeTerm(2, -1, 0, 1, 2211),
                LunarLatitudeTerm(2, -1, -1, -1, 2065),
                LunarLatitudeTerm(0, 1, -1, -1, -1870),
                LunarLatitudeTerm(4, 0, -1, -1, 1828),
                LunarLatitudeTerm(0, 1, 0, 1, -1794),
                LunarLatitudeTerm(0, 0, 0, 3, -1749),
                LunarLatitudeTerm(0, 1, -1, 1, -1565),
                LunarLatitudeTerm(1, 0, 0, 1, -1491),
                LunarLatitudeTerm(0, 1, 1, 1, -1475),
                LunarLatitudeTerm(0, 1, 1, -1, -1410),
                LunarLatitudeTerm(0, 1, 0, -1, -1344),
                LunarLatitudeTerm(1, 0, 0, -1, -1335),
                LunarLatitudeTerm(0, 0, 3, 1, 1107),
                LunarLatitudeTerm(4, 0, 0, -1, 1021),
                LunarLatitudeTerm(4, 0, -1, 1, 833),
                LunarLatitudeTerm(0, 0, 1, -3, 777),
                LunarLatitudeTerm(4, 0, -2, 1, 671),
                LunarLatitudeTerm(2, 0, 0, -3, 607),
                LunarLatitudeTerm(2, 0, 2, -1, 596),
                LunarLatitudeTerm(2, -1, 1, -1, 491),
                LunarLatitudeTerm(2, 0, -2, 1, -451),
                LunarLatitudeTerm(0, 0, 3, -1, 439),
                LunarLatitudeTerm(2, 0, 2, 1, 422),
                LunarLatitudeTerm(2, 0, -3, -1, 421),
                LunarLatitudeTerm(2, 1, -1, 1, -366),
                LunarLatitudeTerm(2, 1, 0, 1, -351),
                LunarLatitudeTerm(4, 0, 0, 1, 331),
                LunarLatitudeTerm(2, -1, 1, 1, 315),
                LunarLatitudeTerm(2, -2, 0, -1, 302),
                LunarLatitudeTerm(0, 0, 1, 3, -283),
                LunarLatitudeTerm(2, 1, 1, -1, -229),
                LunarLatitudeTerm(1, 1, 0, -1, 223),
                LunarLatitudeTerm(1, 1, 0, 1, 223),
                LunarLatitudeTerm(0, 1, -2, -1, -220),
                LunarLatitudeTerm(2, 1, -1, -1, -220),
                LunarLatitudeTerm(1, 0, 1, 1, -185),
                LunarLatitudeTerm(2, -1, -2, -1, 181),
                LunarLatitudeTerm(0, 1, 2, 1, -177),
                LunarLatitudeTerm(4, 0, -2, -1, 176),
                LunarLatitudeTerm(4, -1, -1, -1, 166),
                LunarLatitudeTerm(1, 0, 1, -1, -164),
                LunarLatitudeTerm(4, 0, 1, -1, 132),
                LunarLatitudeTerm(1, 0, -1, -1, -119),
                LunarLatitudeTerm(4, -1, 0, -1, 115),
                LunarLatitudeTerm(2, -2, 0, 1, 107)
            )

        @JvmStatic
        fun withAlpha(n: Int, alpha: Int): Int {
            // Scales the colour's own alpha by alpha / 255 using integer division; for example,
            // colour alpha 128 with alpha 128 gives 128 × 128 / 255 = 64.
            return ColorHelper.setAlpha(n, ((alpha * Color.alpha(n)) / 255))
        }

        @JvmStatic
        fun createShapeDelegate(shapeType: Int): CommonUtils {
            // Only type 1 gives a CameraRotation; 0 and every other value fall back to
            // ShadowDelegateLegacy.
            return when (shapeType) {
                0 -> ShadowDelegateLegacy()
                1 -> CameraRotation()
                else -> ShadowDelegateLegacy()
            }
        }

        @JvmStatic
        fun logDebug(tag: String, format: String, arg: Any?) {
            // The tag is prefixed via tagFor, and the format gets exactly one argument.
            Log.d(tagFor(tag), String.format(format, arg))
        }

        @JvmStatic
        fun hasFlag(n: Int, flag: Int) = n and flag == flag

        /**
         * 3×3 matrix stored as three rows.
         */
        @JvmField
        val bradfordMatrix =
            arrayOf(
                floatArrayOf(0.401288f, 0.650173f, -0.0514610f),
                floatArrayOf(-0.250268f, 1.204414f, 0.0458540f),
                floatArrayOf(-0.002079f, 0.048952f, 0.9531270f)
            )

        @JvmField
        val bradfordInverseMatrix =
            arrayOf(
                floatArrayOf(1.8620678f, -1.0112547f, 0.14918678f),
                floatArrayOf(0.38752654f, 0.62144744f, -0.00897398f),
                floatArrayOf(-0.0158415f, -0.03412294f, 1.0499644f)
            )

        /**
         * D65 reference white in XYZ, scaled so that Y is 100.
         */
        @JvmField
        val d65WhitePoint = floatArrayOf(95.047f, 100f, 108.883f)

        /**
         * Rows give X, Y and Z from linear sRGB; the middle row holds the same luminance weights
         * that isLightColor uses.
         */
        @JvmField
        val srgbToXyzMatrix =
            arrayOf(
                floatArrayOf(0.41233894f, 0.35762063f, 0.18051042f),
                floatArrayOf(0.2126000f, 0.7152000f, 0.0722000f),
                floatArrayOf(0.01932141f, 0.11916382f, 0.9503448f)
            )

        @JvmStatic
        fun formatTimeOfDay(value: Double): String {
            // The value is a fraction of a day; a negative or NaN value fails the >= test and
            // yields the placeholder.
            if (!(value >= 0.0)) return "--:--"
            // Rounds to the nearest minute: 0.5 gives 720 minutes, so "12:00". A value of 1.0, or
            // one just under it, rounds to 1440 and prints "24:00".
            val totalMinutes = (value * 24.0 * 60.0 + 0.5).toInt()
            val hour = totalMinutes / 60
            val minute = totalMinutes % 60
            return padTwoDigits(hour) + ":" + padTwoDigits(minute)
        }

        @JvmStatic
        fun resolveThemeColor(attr: Int, view: View): Int {
            val context = view.context
            // Throws when the attribute cannot be resolved, and the view's canonical class name is
            // passed along for that error.
            val typedValue = AttributeResolver.resolveOrThrow(
                attr,
                view.context,
                view.javaClass.canonicalName,
            )
            val resourceId = typedValue.resourceId
            // A resource reference is resolved to its colour through ResourceUtil; otherwise the
            // attribute's raw data is the colour value.
            return if (resourceId != 0) {
                val lock = ResourceUtil.lock
                ResourceUtil.ResourceColorResolver.getColor(context, resourceId)
            } else {
                typedValue.data
            }
        }

        @JvmStatic
        fun resolveAttrOrDefault(context: Context, attr: Int, default: Int): Int {
            val typedValue = AttributeResolver.resolve(context, attr)
            val resolved =
                typedValue?.let {
                    val resourceId = it.resourceId
                    if (resourceId != 0) {
                        val lock = ResourceUtil.lock
                        ResourceUtil.ResourceColorResolver.getColor(context, resourceId)
                    } else {
                        it.data
                    }
                }
            // An attribute that does not resolve returns the caller's default; a resolved one
            // follows the same rule as resolveThemeColor.
            return resolved ?: default
        }

        @JvmStatic
        fun toWrapperClass(kClass: KClass<*>): Class<*> {
            // Cast to ClassReference, so any other KClass implementation throws
            // ClassCastException.
            val type = (kClass as ClassReference).getJClass()
            if (!type.isPrimitive) {
                return type
            }
            // Primitive types map to their boxed classes by name; non-primitive types come back
            // unchanged.
            return when (type.name) {
                "boolean" -> java.lang.Boolean::class.java
                "char" -> Character::class.java
                "byte" -> java.lang.Byte::class.java
                "short" -> java.lang.Short::class.java
                "int" -> Integer::class.java
                "float" -> java.lang.Float::class.java
                "long" -> java.lang.Long::class.java
                "double" -> java.lang.Double::class.java
                "void" -> Void::class.java
                else -> type
            }
        }

        @JvmStatic
        fun tagFor(s: String) = "TransportRuntime.".plus(s)

        @JvmStatic
        fun isLightColor(background: Int): Boolean {
            // Fully transparent black is reported as not light before any maths.
            if (background == Color.TRANSPARENT) return false
            val tempArray = ColorHelper.tempArray
            // Reuses a three-slot array cached by ColorHelper.tempArray, creating and storing one
            // when none exists; the check below runs on whatever array was found.
            var xyz = tempArray.get()
            if (xyz == null) {
                xyz = DoubleArray(3)
                tempArray.set(xyz)
            }
            val red = Color.red(background)
            val green = Color.green(background)
            val blue = Color.blue(background)
            if (xyz.size != 3) {
                throw IllegalArgumentException("outXyz must have a length of 3.")
            }
            // sRGB to linear components, then to XYZ
            val r = red / 255.0
            // Standard sRGB decoding: channels below 0.04045 are linear, the rest use the 2.4
            // power curve.
            val rLinear = if (r < 0.04045) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
            val g = green / 255.0
            val gLinear = if (g < 0.04045) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
            val b = blue / 255.0
            val bLinear = if (b < 0.04045) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)
            xyz[0] = (0.1805 * bLinear + (0.3576 * gLinear + 0.4124 * rLinear)) * 100.0
            xyz[1] = (0.0722 * bLinear + (0.7152 * gLinear + 0.2126 * rLinear)) * 100.0
            xyz[2] = (bLinear * 0.9505 + (gLinear * 0.1192 + rLinear * 0.0193)) * 100.0
            val luminance = xyz[1]
            // Light means relative luminance Y above 50. White gives Y 100, so it is light; mid
            // grey 0x80 decodes to about 0.216 per channel, giving Y ≈ 21.6, so it is not light.
            return luminance / 100.0 > 0.5
        }

        @JvmStatic
        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            // True only when every bit of source is present in the event's source.
            return event.source and source == source
        }

        @JvmStatic
        fun withAlphaFactor(background: Int, alphaFactor: Float, value: Int): Int {
            // The foreground's alpha is multiplied by the factor and rounded, for example alpha
            // 200 with factor 0.5 gives 100, and the result is composited over the background
            // colour.
            return ColorHelper.compositeColors(
                ColorHelper.setAlpha(value, Math.round(Color.alpha(value) * alphaFactor)),
                background,
            )
        }

        @JvmStatic
        fun toLinearLightness(background: Int): Float {
            // Takes one 0–255 channel, not a whole colour, and applies the sRGB decoding curve;
            // 255 gives 100 and 0 gives 0.
            val normalized = background.toFloat() / 255.0f
            val linear = if (normalized <= 0.04045f) {
                normalized / 12.92f
            } else {
                ((normalized + 0.055f) / 1.055f).pow(2.4f)
            }
            return linear * 100f
        }

        @JvmStatic
        fun singletonListOf(value: Any?): List<Any?> {
            return Collections.singletonList(value)
        }

        @JvmStatic
        fun newCapacity(i: Int): Int {
            var newLen = i
            if (newLen >= 0) {
                // Below 3 the count just gets 1 added. Up to 2³⁰ it is divided by 0.75 and 1 is
                // added, so 12 gives 17. At or above 2³⁰ the result is Int.MAX_VALUE, and negative
                // input is returned unchanged.
                newLen = if (newLen < 3) {
                    newLen + 1
                } else if (newLen < 1073741824) {
                    ((newLen / 0.75f).toFloat() + 1.0f).toInt()
                } else {
                    Int.MAX_VALUE
                }
            }
            return newLen
        }

        @JvmStatic
        fun applyHintFromLayout(view: View, info: EditorInfo, connection: InputConnection?) {
            // Skipped when there is no input connection or the editor already has a hint, so an
            // existing hint is never overwritten.
            if (connection == null) return
            if (info.hintText != null) return
            var parent = view.parent
            // The nearest ancestor implementing WithHint supplies the hint, and the walk stops
            // there.
            while (parent is View) {
                if (parent is WithHint) {
                    info.hintText = parent.hint
                    return
                }
                parent = parent.parent
            }
        }

        @JvmStatic
        fun normalizeDegrees(d: Double): Double {
            // Subtracting floor(d / 360) turns: -30 gives -30 + 360 = 330, and 370 gives 10. The
            // later check covers rounding that leaves a tiny negative value.
            val d3 = d - (kotlin.math.floor(d / 360.0) * 360.0)
            return if (d3 < 0.0) d3 + 360.0 else d3
        }
    }

    /**
     * Updates the drawable's padding and inset flags, and rebuilds its bounds, only when one of
     * them differs from the card's current settings, which avoids needless invalidation.
     */
    fun updateCardPadding(cardView: CardViewDelegate, maxElevation: Float) {
        val delegate = cardView as CardView.a
        val drawable = delegate.a as RoundRectDrawable
        val useCompatPadding = delegate.`this$0`.useCompatPadding
        val view = delegate.`this$0`
        val preventCornerOverlap = view.preventCornerOverlap
        if (maxElevation != drawable.padding || drawable.insetForPadding != useCompatPadding || drawable.insetForRadius != preventCornerOverlap) {
            drawable.padding = maxElevation
            drawable.insetForPadding = useCompatPadding
            drawable.insetForRadius = preventCornerOverlap
            drawable.updateBounds(null)
            drawable.invalidateSelf()
        }
        // Without compat padding, zeros are passed for all four sides.
        if (!view.useCompatPadding) {
            delegate.a(0, 0, 0, 0)
        } else {
            val background = delegate.a
            val padding = (background as RoundRectDrawable).padding
            val radius = background.radius
            val horizontal: Float
            if (view.preventCornerOverlap) {
                // With corner overlap prevention, horizontal padding adds (1 − cornerFactor) ×
                // radius to the drawable padding; otherwise it is the padding alone.
                horizontal = ((1.0 - CardShadowConstants.cornerFactor) * radius + padding).toFloat()
            } else {
                val shadowOffset = CardShadowConstants.shadowOffset
                horizontal = padding
            }
            val horizontalPadding = Math.ceil(horizontal.toDouble()).toInt()
            val overlap = view.preventCornerOverlap
            // Vertical padding starts at 1.5 times the drawable padding, so with padding 4 and no
            // overlap prevention the sides become ceil(4) = 4 and the top and bottom ceil(6) = 6.
            val vertical = padding * 1.5f
            val verticalPadding = Math.ceil(
                (if (overlap) ((1.0 - CardShadowConstants.cornerFactor) * radius + vertical).toFloat() else vertical).toDouble()
            ).toInt()
            delegate.a(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
    }

    /**
     * Replaces the visibility-related bits in mViewFlags.
     *
     * @param visibility One of:
     *              0 (VISIBLE)
     *              4 (INVISIBLE)
     *              8 (GONE)
     * @param view The View to modify.
     */
    fun setViewVisibilityFlags(visibility: Int, view: View) {
        // Get the mViewFlags field only once.
        if (!viewFlagsFetched) {
            try {
                // The lookup happens once, guarded by viewFlagsFetched; if the field is missing,
                // viewFlagsField stays null and every later call does nothing.
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField!!.isAccessible = true
            } catch (e: NoSuchFieldException) {
                // Field not found
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ")
            }
            viewFlagsFetched = true
        }

        if (viewFlagsField != null) {
            try {
                val currentVisibilityFlags = viewFlagsField!!.getInt(view)
                // The mask 0x0C covers the two visibility bits; for example, flags 0x1C with
                // visibility 8 become 0x10 or 8 = 0x18.
                val VISIBILITY_FLAG = 0x0000000C

                // Remove existing visibility bits and set new flags
                viewFlagsField!!.setInt(view, currentVisibilityFlags and VISIBILITY_FLAG.inv() or visibility)
            } catch (e: IllegalAccessException) {
            }

        }
    }

    override fun apply(o: Any?): Any? {
        // The cursor is read from its current position to the end, with no reset first. Columns 1,
        // 2 and 3 give the backend name, the priority value and the Base64 extras.
        val cursor = o as Cursor
        val encoding: Encoding = TransportComponent.defaultEncoding
        val list = ArrayList<Any?>()
        while (cursor.moveToNext()) {
            val builder = EventRecordFactory.builder()
            builder.setBackendName(cursor.getString(1))
            builder.setPriority(PriorityMapper.fromValue(cursor.getInt(2)))
            val string = cursor.getString(3)
            // A null column leaves extras null, and non-null text is decoded with default Base64
            // flags.
            builder.extras = if (string == null) null else Base64.decode(string, 0)
            list.add(builder.build())
        }
        return list
    }

    override fun onEvent() {

    }

    override fun onViewEvent(view: View) {

    }

    override fun get(): Any {
        // Each call creates a new single-thread executor, so callers that call this repeatedly get
        // separate threads.
        return ExecutorProvider(Executors.newSingleThreadExecutor())
    }
}
