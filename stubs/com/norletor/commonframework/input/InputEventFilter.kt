// Stand-in for the device maker's commonframework library: InputEventFilter, the set of key codes
// an input receiver wants from the "SMARTInputFilter" service. A filter without key codes lets
// every input event through.
package com.norletor.commonframework.input

class InputEventFilter private constructor(keyCodes: Set<Int>) {

    /** The accepted key codes, in the order they were added. */
    val keyCodes: IntArray = keyCodes.toIntArray()

    class Builder {
        private val keyCodes = LinkedHashSet<Int>()

        fun addKeyCode(keyCode: Int): Builder {
            keyCodes.add(keyCode)
            return this
        }

        fun build(): InputEventFilter = InputEventFilter(keyCodes)
    }
}
