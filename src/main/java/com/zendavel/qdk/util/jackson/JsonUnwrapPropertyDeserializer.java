/*
 * Jackson deserializer that reads the incoming value as a tree and takes the child field named
 * like the property it is attached to. It then binds only that child to the property's declared
 * type. createContextual records that name and type on this same instance and must run before
 * deserialize, which relies on both.
 */
package com.zendavel.qdk.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.io.IOException;

public class JsonUnwrapPropertyDeserializer extends JsonDeserializer<Object> implements ContextualDeserializer {
    private String       unwrappedProperty;
    private JavaType     unwrappedJavaType;

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) throws JsonMappingException {
        unwrappedProperty = property.getMember().getName();
        unwrappedJavaType = property.getType();
        return this;
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // For a property items of type List<Foo>, input {"items":[...]} yields the list; the
        // wrapper must contain a field with the property's name.
        TreeNode node = p.readValueAsTree().get(unwrappedProperty);
        return p.getCodec().readValue(node.traverse(), unwrappedJavaType);
    }
}
