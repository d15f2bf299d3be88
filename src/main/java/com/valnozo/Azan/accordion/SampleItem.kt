/*
 * An accordion item whose equality, hash and unique id all depend only on its title and
 * description. Two items with the same text therefore count as the same item.
 */
package com.valnozo.Azan.accordion

import com.sysdata.widget.accordion.Item

/**
 * The sample implementation of [Item].
 */
class SampleItem(val title: String, val description: String?) : Item() {
    
    override fun getUniqueId(): Int {
        // Because the id is the hash, equal items share an id, and unequal items may still
        // collide.
        return hashCode()
    }
    
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        
        // The exact class is compared, so a subclass instance never equals a SampleItem.
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        
        val sampleItem = o as SampleItem
        
        return if (title != sampleItem.title) {
            false
        } else description == sampleItem.description
        
    }
    
    override fun hashCode(): Int {
        var result = title.hashCode()
        // A null description adds 0, so a title whose hash is h gives a result of 31 * h.
        result = 31 * result + (description?.hashCode() ?: 0)
        return result
    }
    
    companion object {
        
        /**
         * This accepts only a non-null description, although the constructor allows null.
         */
        fun create(title: String, description: String): SampleItem {
            return SampleItem(title, description)
        }
    }
}
