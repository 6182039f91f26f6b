/*
 * Holds a timestamped rotation matrix and rotation vector. equals and hashCode are overridden
 * because a data class compares FloatArray by reference. Here both arrays are compared element by
 * element, so instances with equal contents are equal and hash alike.
 */
package es.zaltaren.sdk.internal

import java.util.Arrays

data class RotationMatrixData(
        val time: Long,
        val rotationMatrix : FloatArray,
        val rotationVector : FloatArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RotationMatrixData

        if (time != other.time) return false
        if (!Arrays.equals(rotationMatrix, other.rotationMatrix)) return false
        if (!Arrays.equals(rotationVector, other.rotationVector)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + Arrays.hashCode(rotationMatrix)
        result = 31 * result + Arrays.hashCode(rotationVector)
        return result
    }
}
