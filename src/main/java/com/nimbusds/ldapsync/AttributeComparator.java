package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.util.Base64;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Compares an attribute between two directory entries and returns the necessary
 * modifications (if any).
 */
public class AttributeComparator {
    
    
    /**
     * Compares an attribute between two directory entries.
     *
     * @param srcAttr    The source attribute. Must not be {@code null}.
     * @param targetAttr The target attribute. Must not be {@code null}.
     *
     * @return The modifications required to update the target attribute,
     *         empty if the attribute doesn't require change.
     */
    public List<ModifySpec> compare(final Attribute srcAttr, final Attribute targetAttr) {
        
        // Null check fails fast with no message; both attributes are read on every branch below.
        if (srcAttr == null || targetAttr == null)
            throw new IllegalArgumentException();
        
        // Stays empty when the attribute needs no change, so callers can test isEmpty().
        List<ModifySpec> modList = new LinkedList<ModifySpec>();
        
        // Exactly one value on each side is handled as a single REPLACE rather than an ADD plus a
        // DELETE.
        if (srcAttr.size() == 1 && targetAttr.size() == 1) {
            
            // Compare single-value attributes
            
            if (srcAttr.needsBase64Encoding()) {
                
                // use binary value
                byte[] binVal = srcAttr.getValueByteArray();
                
                // Binary values are compared as raw bytes and sent Base64-encoded with the binary
                // flag set, so the target can decode them.
                if (! targetAttr.hasValue(binVal)) {
                    // replace with the new value
                    ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.REPLACE, Base64.encode(binVal), true);
                    modList.add(mod);
                }
                               
            } else {
                // use text value
                String txtVal = srcAttr.getValue();
                
                if (! targetAttr.hasValue(txtVal)) {
                    // replace with the new value
                    ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.REPLACE, txtVal);
                    modList.add(mod);
                }

            }
           
            
        } else if (srcAttr.size() >= 1 && targetAttr.size() >= 1) {
            
            // Compare multi-value attributes
            
            if (srcAttr.needsBase64Encoding()) {
                
                // use binary values
                
                for (byte[] binVal: srcAttr.getValueByteArrays()) {
                    // Each source value absent from the target becomes its own ADD, so source
                    // {a,b} against target {b,c} gives ADD a.
                    if (! targetAttr.hasValue(binVal)) {
                        ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.ADD, Base64.encode(binVal), true);
                        modList.add(mod);
                    }
                }
                
                // Check if source attribute has removed a value
                for (byte[] binVal: targetAttr.getValueByteArrays()) {
                    // Each target value absent from the source becomes its own DELETE; all ADDs
                    // precede all DELETEs in the list.
                    if (! srcAttr.hasValue(binVal)) {
                        ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.DELETE, Base64.encode(binVal), true);
                        modList.add(mod);
                    }
                }
                
            } else {
                
                // use text values
                
                for (String txtVal: srcAttr.getValues()) {
                    if (! targetAttr.hasValue(txtVal)) {
                        ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.ADD, txtVal);
                        modList.add(mod);
                    }
                }
                
                // Check if source attribute has removed a value
                for (String txtVal: targetAttr.getValues()) {
                    if (! srcAttr.hasValue(txtVal)) {
                        ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.DELETE, txtVal);
                        modList.add(mod);
                    }
                }
            }
           
        } else if (! srcAttr.hasValue() && targetAttr.hasValue()) {
            
            // Mark target attribute for deletion
            
            ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.DELETE);
            modList.add(mod);
           
        } else if (srcAttr.hasValue() && ! targetAttr.hasValue()) {
            
            // Mark target attribute for addition
            
            final List<String> values = new LinkedList<String>();
            // The binary flag applies to the whole ADD, so every value is encoded the same way.
            boolean binary = false;
            
            if (srcAttr.needsBase64Encoding()) {
                binary = true;
                
                // base64 encode values
                for (byte[] binVal: srcAttr.getValueByteArrays()) {
                    values.add(Base64.encode(binVal));
                }
            } else {
                // Use values as text
                Collections.addAll(values, srcAttr.getValues());
            }
            
            // One ADD carries all source values, rather than one ADD per value as in the
            // multi-value branch.
            ModifySpec mod = new ModifySpec(targetAttr.getBaseName(), ModificationType.ADD, values, binary);
            modList.add(mod);
            
        } else if (!srcAttr.hasValue() && !targetAttr.hasValue()) {
            
            // Both attributes are empty, no modification required
            
        }
        
        return modList;
    }
}
