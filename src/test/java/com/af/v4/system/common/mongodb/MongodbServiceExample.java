/*
 * Runs a small demo against a MongoDB server. It builds a Spring context from a connection URI,
 * saves two documents into the "example" collection and updates the first one by its returned id.
 * It then prints both documents back as indented JSON, while the context method also supplies the
 * wiring that the tests reuse.
 */
package com.af.v4.system.common.mongodb;

import com.af.v4.system.common.mongodb.service.MongodbService;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

public class MongodbServiceExample {
    public static void main(String[] args) {
        // With no argument, the demo connects to a server on the local host at the default port.
        String uri = args.length > 0 ? args[0] : "mongodb://localhost:27017";
        // Try-with-resources closes the context when main ends, and closing the context also
        // closes the Mongo client.
        try (AnnotationConfigApplicationContext context = context(uri)) {
            MongodbService service = context.getBean(MongodbService.class);
            JSONArray ids = service.save(new JSONArray("[{\"name\":\"pump\",\"price\":12.5},{\"name\":\"valve\",\"price\":3}]"), "example");
            service.update(ids.getString(0), new JSONObject("{\"price\":14}"), "example");
            System.out.println(service.findByIds(ids, "example").toString(2));
        }
    }

    /** A Spring context that hands a MongoTemplate for the URI to the scanned service; closing it closes the client. */
    public static AnnotationConfigApplicationContext context(String uri) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(MongoClient.class, () -> MongoClients.create(uri));
        // The supplier looks up the client from this same context, so the template uses the
        // registered client bean with "example" as its database.
        context.registerBean(MongoTemplate.class, () -> new MongoTemplate(context.getBean(MongoClient.class), "example"));
        context.scan("com.af.v4.system.common.mongodb");
        // Refresh has to come after every registration and the scan, because beans can't be
        // fetched before it runs.
        context.refresh();
        return context;
    }
}
