package com.garletia.common.agent.watch.jmx;

import com.garletia.common.agent.sla.ThresholdEventType;
import com.garletia.common.agent.sla.ThresholdSLA;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.management.ObjectName;

/**
 * Watch that compares the target attribute (MBean Attribute value) with a given threshold using the 
 * configured comparison type. Numerical attributes are compared as Doubles, others by their text; the
 * target attribute must implement java.lang.Comparable.
 */
public class ComparableAttributeMBeanWatch<T extends ThresholdSLA> extends AbstractAttributeMBeanWatch<T, Comparable<?>> {

    public static final String OBJECT_NAME_PROPERTY = "jmx.objectName";

    public static final String TARGET_ATTRIBUTE_PROPERTY = "jmx.attribute";
    
    public static final String COMPARISON_TYPE_PROPERTY = "comparison.type";
    
    public static enum ComparisonType {
        
        STRICTLY_GREATER_THAN(">"), STRICTLY_LOWER_THAN("<"), EQUALS("=");
        
        private final String sign;
        
        private ComparisonType(String sign) {
            this.sign = sign; 
        }
        
        public static ComparisonType fromSign(String sign) {
            for (ComparisonType comparisonType : ComparisonType.values()) {
                if (comparisonType.sign.equals(sign)) {
                    return comparisonType;
                }
            }
            
            throw new IllegalArgumentException(String.format("Unrecognized sign \"%s\"", sign));
        }
    }

    private ComparisonType comparisonType;

    public ComparableAttributeMBeanWatch(long periodMs, ObjectName objectName,
            String targetAttribute) {
        super(periodMs, objectName, targetAttribute);
    }
    
    public void initialise() throws Exception {
        super.initialise();
        
        String comparisonTypeSign = getSLA().getProperties().get(COMPARISON_TYPE_PROPERTY);
        // A missing or unknown sign, including null, makes fromSign throw, so initialise fails.
        comparisonType = ComparisonType.fromSign(comparisonTypeSign);
    }
    
    protected void ensureValidAttribute(ObjectName objectName, String targetAttribute) {
        
        try {
            Object attributeValue = getMBeanServer().getAttribute(objectName, targetAttribute);
            if (!(attributeValue instanceof Comparable)) {
                String msg = String.format("<%s> in <%s> is not a %s but a <%s>", 
                        targetAttribute, objectName, Comparable.class.getSimpleName(), attributeValue.getClass().getName());
                throw new RuntimeException(msg);
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format("<%s> in <%s> is not accessible", targetAttribute, objectName), e);
        }
        
    }

    /**
     * Checks if the target attribute compares to the threshold as the configured comparison type
     * 
     * @return the breach type, or null if the {@link AbstractAttributeMBeanWatch#getSLA() SLA}
     *         is respected.
     */
    public ThresholdEventType isBreached(Object value) {
        
        Comparable<?> attributeValue = (Comparable<?>)value;
        ComparisonType currentComparisonType = getComparisonType(attributeValue);
        
        // Example: threshold 80, value 90 and sign ">". 80.0 compared to 90.0 is negative, which
        // gives STRICTLY_GREATER_THAN and so SLA_BREACHED_HIGH. With the value 70 the result is
        // STRICTLY_LOWER_THAN, which does not match, so the method returns null.
        if (comparisonType.equals(currentComparisonType)) {
            
            switch(comparisonType) {
            case STRICTLY_GREATER_THAN:
                return ThresholdEventType.SLA_BREACHED_HIGH;
            case STRICTLY_LOWER_THAN:
                return ThresholdEventType.SLA_BREACHED_LOW;
            case EQUALS:
                return ThresholdEventType.SLA_BREACHED_GENERIC;
            }
        }
        
        return null;
    }

    protected final ComparisonType getComparisonType(Comparable<?> attributeValue) {
        
        Comparable<?> parsedTargetAttributeValue = getParsedTargetAttributeValue(attributeValue);
        
        //A negative result means the supplied attributeValue is greater than the target value from the SLA
        int comparisonResult = ((Comparable<Object>) parsedTargetAttributeValue).compareTo(getNormalizedAttributeValue(attributeValue));
        
        if (comparisonResult < 0) {
            return ComparisonType.STRICTLY_GREATER_THAN;
        } else if (comparisonResult > 0) {
            return ComparisonType.STRICTLY_LOWER_THAN;
        } else {
            return ComparisonType.EQUALS;
        }
    }
    
    protected final Comparable<?> getNormalizedAttributeValue(Comparable<?> attributeValue) {
        
        // Any Number, whether Integer, Long or Float, becomes a Double so it can be compared with
        // the parsed threshold. Any other value, such as a Boolean or a Date, becomes its text.
        if (attributeValue instanceof Number) {
            return new Double(((Number) attributeValue).doubleValue());
        }
        
        return attributeValue.toString();
    }
    
    //Return parsed target attribute value
    protected final Comparable<?> getParsedTargetAttributeValue(Comparable<?> attributeValue) {
        // Non-numeric values are compared with the threshold's toString text.
        String targetAttributeValue = getSLA().getThreshold().toString();
        
        if (attributeValue instanceof Number) {
            try {
                // NumberFormat.getInstance() uses the default locale, so the decimal and grouping
                // separators the threshold text may contain depend on that locale.
                return new Double(NumberFormat.getInstance().parse(targetAttributeValue).doubleValue());
            } catch (ParseException e) {
                throw new IllegalArgumentException(String.format("Cannot parse <%s> as a %s", targetAttributeValue, Number.class.getSimpleName()), e);
            }                
        }
        
        return targetAttributeValue;
    }
}
