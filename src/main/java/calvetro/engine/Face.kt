/*
 * Two coin faces, A and B; other returns the opposite face.
 */
package calvetro.engine

import kotlinx.serialization.Serializable

@Serializable
enum class Face { A, B;
    val other get() = if (this == A) B else A
}
