/*
 * Reads material and connection attributes from a search hit and writes them as JSON members. Each
 * enum constant pairs a value type, default strings and the meta names to read.
 * writeAttrsToJsonGen reads each meta from the hit and compares it with the default at the same
 * position. It then hands the value list to the constant's type, whose writer decides the JSON
 * shape. Material attributes get a fallback built from two raw hit metas when neither of them was
 * written.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MaterialOverloadUtils {
    
    /**
     * Material-level attributes: each one has a single meta with an empty-string default, so any
     * other value counts as non-default and is written as a string.
     */
    public enum MaterialAttribute implements MaterialOverloadAttribute {
        isKindOf(SupportedTypeForJsonGeneratorWrite.STRING,
                 new String[] {""} ,
                 new String[] {
                    "isKindOf"}),
        domains(SupportedTypeForJsonGeneratorWrite.STRING,
                new String[] {""} ,
                new String[] {
                "domains"});
        
        /**
         * The meta array goes through CloudViewName.extractDs6wPredicates before it is stored.
         * writeAttrsToJsonGen pairs each resulting meta with the default at the same position, so
         * defaultValues needs an entry for every meta returned.
         */
        private MaterialAttribute(SupportedTypeForJsonGeneratorWrite t,
                                  String[] defaultValues,
                                  String[] cvMeta) {
            type=t;
            this.defaultValues=defaultValues;
            cvMetas = CloudViewName.extractDs6wPredicates(cvMeta);
        }
        
        public String getName() {
            return name();
        }
        
        public SupportedTypeForJsonGeneratorWrite getType() {
            return type;
        }
        
        public String[] getDefaultValues() { return defaultValues; }
        
        public List<String> getCVMetas() { return cvMetas; }

        SupportedTypeForJsonGeneratorWrite type;
        String defaultValues[];
        List<String> cvMetas;
    }

    /**
     * The writer type decides how the values are used. For example, matrix reads twelve metas,
     * while offset and repeat read two each.
     */
    public enum ConnectionAttribute implements MaterialOverloadAttribute {
        /**
         * The defaults are the identity 3x3 followed by three zeros, so a hit whose twelve values
         * match them exactly writes no matrix.
         */
        matrix(SupportedTypeForJsonGeneratorWrite.MATRIX_VISU,
               new String[] {"1.0","0.0","0.0", "0.0", "1.0","0.0","0.0","0.0","1.0", "0.0","0.0","0.0"},
               new String[] {"ds6wg:catmatconnection.v_matrix_1", "ds6wg:catmatconnection.v_matrix_2", "ds6wg:catmatconnection.v_matrix_3", "ds6wg:catmatconnection.v_matrix_4",
                             "ds6wg:catmatconnection.v_matrix_5", "ds6wg:catmatconnection.v_matrix_6", "ds6wg:catmatconnection.v_matrix_7", "ds6wg:catmatconnection.v_matrix_8",
                             "ds6wg:catmatconnection.v_matrix_9", "ds6wg:catmatconnection.v_matrix_10", "ds6wg:catmatconnection.v_matrix_11", "ds6wg:catmatconnection.v_matrix_12",}),
        layer(SupportedTypeForJsonGeneratorWrite.INTEGER,
              new String[] {"0"},
              new String[] {"ds6wg:catmatconnection.v_layer"}),
        mapType(SupportedTypeForJsonGeneratorWrite.INTEGER,
                new String[] {"0"},
                new String[] {"bo.catmatconnection.v_mappingtype"}),
        scale(SupportedTypeForJsonGeneratorWrite.DOUBLE,
              new String[] {"0.0"},
              new String[] {"bo.catmatconnection.v_scaleratio"}),
        mapFocus(SupportedTypeForJsonGeneratorWrite.INTEGER,
                 new String[] {"0"},
                 new String[] {"bo.catmatconnection.v_focusmode"}),
        offset(SupportedTypeForJsonGeneratorWrite.DOUBLE_ARRAY,
               new String[] {"0.0", "0.0"},
               new String[] {"bo.catmatconnection.v_offsetu", "bo.catmatconnection.v_offsetv"}),
        repeat(SupportedTypeForJsonGeneratorWrite.DOUBLE_ARRAY,
               new String[] {"0.0", "0.0"},
               new String[] {"bo.catmatconnection.v_repeatu", "bo.catmatconnection.v_repeatv"}),
        angle(SupportedTypeForJsonGeneratorWrite.DOUBLE,
              new String[] {"0.0"},
              new String[] {"bo.catmatconnection.v_angle2d"}),
        matPenStorage(SupportedTypeForJsonGeneratorWrite.STRING,
                new String[] {""},
                new String[] {"matpen.jsonstreamstorage"});

        private ConnectionAttribute(SupportedTypeForJsonGeneratorWrite t,
                                    String[] defaultValues,
                                    String[] cvMeta) {
            type=t;
            this.defaultValues=defaultValues;
            cvMetas = CloudViewName.extractDs6wPredicates(cvMeta);
        }
                
        public String getName() { return name(); }
        
        public SupportedTypeForJsonGeneratorWrite getType() {
            return type;
        }
        
        public String[] getDefaultValues() { return defaultValues; }

        public List<String> getCVMetas() { return cvMetas; }

        private SupportedTypeForJsonGeneratorWrite type;
        private String defaultValues[];
        private List<String> cvMetas;
    }

    /**
     * Shared view of both enums, so writeAttrsToJsonGen can run either array through the same
     * loop.
     */
    public static interface MaterialOverloadAttribute {
        
        public String getName();
        
        public SupportedTypeForJsonGeneratorWrite getType();
        
        public String[] getDefaultValues();
        
        public List<String> getCVMetas();
    }

    // Writes every attribute whose values are not all defaults; for material attributes,
    // falls back to the discipline and visual appearance metas when nothing was written
    static void writeAttrsToJsonGen(MaterialOverloadAttribute[] attrs, Hit initialMat, JsonGenerator generator) {
        // Records the attributes actually written, so the fallback below runs only if neither
        // isKindOf nor domains was output.
        Set<MaterialOverloadAttribute> attrsWritten = new HashSet<>();
        Iterator<MaterialOverloadAttribute> it = Arrays.asList(attrs).iterator();
        while(it.hasNext()) {
                MaterialOverloadAttribute mo = it.next();
                List<String> metaValues = new ArrayList<>();
                int i = 0;
                // An attribute is skipped only when every one of its metas counts as default. One
                // differing value is enough to write the whole value list.
                boolean fullDefault = true;
                for(String cvMeta : mo.getCVMetas()) {
                    // Defaults are indexed by meta position, so fewer defaults than metas throws
                    // ArrayIndexOutOfBoundsException.
                    String defaultValue = mo.getDefaultValues()[i++];
                    String metaValue =
                        CloudViewUtils.getMeta(initialMat,
                                               CloudViewName.escapeFieldName(cvMeta),
                                               defaultValue);
                        metaValues.add(metaValue);
                    
                        // The comparison is on raw strings. For scale, a meta "0" differs from the
                        // default "0.0" and is written as 0.0. A null value or a null default
                        // counts as default.
                        fullDefault = fullDefault &&
                                      (metaValue == null ||
                                       defaultValue == null ||
                                       metaValue.equals(defaultValue));
                }
                // si tout est default on va pas ecrire.
                if (!fullDefault && mo.getType() != null) {
                    // The named form of write needs an open JSON object in the generator, so the
                    // caller must have started one.
                    mo.getType().writeMetaToJsonGen(generator, mo.getName(), metaValues);
                    attrsWritten.add(mo);
                }
        }
        // Arrays.equals requires exactly these constants in declaration order. The fallback
        // therefore applies only to a call with MaterialAttribute.values(), not to a subset or to
        // the connection attributes.
        if (Arrays.equals(attrs, MaterialAttribute.values()) &&
            !(attrsWritten.contains(MaterialAttribute.isKindOf) ||
              attrsWritten.contains(MaterialAttribute.domains))) {
            Meta meta =  initialMat.getMeta("bo_46_plmentity_46_v_95_discipline");
            if (meta != null) {
                String value = meta.getStringValue();
                // The checks run in this order, so a value containing both "Covering" and "Core"
                // becomes "covering". A value matching none of them is written unchanged.
                if (value.contains("Covering")) {
                    value = "covering";
                } else {
                    if (value.contains("Core")) {
                        value = "core";
                    } else {
                        if (value.contains("Decal")) {
                            value = "decal";
                        }
                    }
                }
                generator.write("isKindOf", value);
            }
            meta =  initialMat.getMeta("bo_46_dsc_95_matref_95_rep_95_rendering_46_visappearance");
            if (meta != null) {
                // Produces "domains": [ { "default_key": { "visappearance": value } } ]. The three
                // writeEnd calls close the inner object, the array element and the array, in that
                // order.
                generator.writeStartArray("domains");
                generator.writeStartObject();
                generator.writeStartObject("default_key");
                generator.write("visappearance", meta.getStringValue());
                generator.writeEnd();
                generator.writeEnd();
                generator.writeEnd();
            }
        } 
    }
    
        /**
         * Appends two meta names to the caller's list, so that list must accept add. Calling it
         * twice adds duplicates.
         */
        public static void addVisAppearanceAndDisciplineMetas(List<String> cvMetas) {
                cvMetas.add("bo.dsc_matref_rep_rendering.visappearance");
                cvMetas.add("bo.plmentity.v_discipline");
        }
    
    
    /**
     * Each constant turns the list of meta strings into one JSON member. The parsing constants
     * throw NumberFormatException on a value that is not a number.
     */
    enum SupportedTypeForJsonGeneratorWrite implements JsonGenWriter {
        STRING {
            public void writeMetaToJsonGen(JsonGenerator generator,
                                           String matDataName, List<String> cvMetaValues) {
                // Only the first value is used; any extra values are ignored.
                generator.write(matDataName, cvMetaValues.get(0));
            }
        },
        DOUBLE {
            public void writeMetaToJsonGen(JsonGenerator generator,
                                           String matDataName, List<String> cvMetaValues) {
                generator.write(matDataName, Double.parseDouble(cvMetaValues.get(0)));
            }
        },
        INTEGER {
            public void writeMetaToJsonGen(JsonGenerator generator,
                                           String matDataName, List<String> matDataVals) {
                generator.write(matDataName,Integer.parseInt(matDataVals.get(0)));
            }            
        },
        /**
         * Writes every value in order. For example, offset with metas "0.5" and "2" gives [0.5,
         * 2.0].
         */
        DOUBLE_ARRAY {
            public void writeMetaToJsonGen(JsonGenerator generator,
                                           String matDataName, List<String> matDataVals) {
                generator.writeStartArray(matDataName);
                Iterator<String> it = matDataVals.iterator();
                while(it.hasNext()) {
                    generator.write(Double.parseDouble(it.next()));
                }
                generator.writeEnd();
            }            
        },
        /**
         * Expands twelve values into sixteen: indices 0,3,6, then 1,4,7, then 2,5,8, each group
         * followed by 0, then 9,10,11 followed by 1. With the matrix defaults this yields 1,0,0,0,
         * 0,1,0,0, 0,0,1,0, 0,0,0,1. Fewer than twelve values throws IndexOutOfBoundsException.
         */
        MATRIX_VISU {
            @Override
            public void writeMetaToJsonGen(JsonGenerator generator, String matDataName, List<String> matDataVals) {
                generator.writeStartArray(matDataName);
                generator.write(Double.parseDouble(matDataVals.get(0)));
                generator.write(Double.parseDouble(matDataVals.get(3)));
                generator.write(Double.parseDouble(matDataVals.get(6)));
                generator.write(0d);
                generator.write(Double.parseDouble(matDataVals.get(1)));
                generator.write(Double.parseDouble(matDataVals.get(4)));
                generator.write(Double.parseDouble(matDataVals.get(7)));
                generator.write(0d);
                generator.write(Double.parseDouble(matDataVals.get(2)));
                generator.write(Double.parseDouble(matDataVals.get(5)));
                generator.write(Double.parseDouble(matDataVals.get(8)));
                generator.write(0d);
                generator.write(Double.parseDouble(matDataVals.get(9)));
                generator.write(Double.parseDouble(matDataVals.get(10)));
                generator.write(Double.parseDouble(matDataVals.get(11)));
                generator.write(1d);
                generator.writeEnd();
            }
        };
    }

    /**
     * Pairs a connection physical id with a material physical id. Both fields are package-private
     * and are set only by the package-private constructor.
     */
    public static class Connection {
    
        Connection(String connectionPhyID, String materialPhyID) {
            this.connectionPhyID = connectionPhyID;
            this.materialPhyID = materialPhyID;
        }
    
        String connectionPhyID;
        String materialPhyID;
    }
    
    /**
     * Implemented by every SupportedTypeForJsonGeneratorWrite constant. matDataVals holds the
     * values in the order of the attribute's metas.
     */
    public interface JsonGenWriter {
                public void writeMetaToJsonGen(JsonGenerator generator,
                                            String matDataName, List<String> matDataVals);
    }
}
