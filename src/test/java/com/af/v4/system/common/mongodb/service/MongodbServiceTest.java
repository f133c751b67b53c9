/*
 * Tests MongodbService against an in-memory MongoDB server, built fresh for each test and wired
 * through the example's context. Because each test starts from a new backend, collection "c" is
 * always empty at the start. The tests check saving, updates by id and by criteria, field
 * unsetting, removal, lookups and grouped aggregation, and they assert on the returned ids, counts
 * and field values.
 */
package com.af.v4.system.common.mongodb.service;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.mongodb.MongodbServiceExample;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

class MongodbServiceTest {
    private MongoServer server;
    private AnnotationConfigApplicationContext context;
    private MongodbService service;

    @BeforeEach
    void start() {
        server = new MongoServer(new MemoryBackend());
        // The server is bound before the context is built, because the client connects with the
        // connection string taken from the bound server.
        server.bind();
        context = MongodbServiceExample.context(server.getConnectionString());
        service = context.getBean(MongodbService.class);
    }

    @AfterEach
    void stop() {
        // The context is closed before the server shuts down, so its client disconnects while the
        // server is still running.
        context.close();
        server.shutdown();
    }

    /**
     * Saves three documents whose n values are 1, 2 and 3 and whose k values are a, a and b, so k
     * "a" matches two documents and k "b" matches one. It returns their ids in save order.
     */
    private JSONArray saveThree() {
        return service.save(new JSONArray("[{\"n\":1,\"k\":\"a\"},{\"n\":2,\"k\":\"a\"},{\"n\":3,\"k\":\"b\"}]"), "c");
    }

    /**
     * Maps each document to its n value, so that result order and membership can be compared as a
     * plain list.
     */
    private List<Object> names(List<Map> documents) {
        return documents.stream().map(document -> document.get("n")).toList();
    }

    @Test
    void saveReturnsTheStoredIdAsString() {
        String id = service.save(new JSONObject("{\"name\":\"pump\",\"price\":12.5}"), "c");
        assertEquals("pump", service.findOne(id, "c").get("name"));
        assertEquals(1, service.find(Criteria.where("price").gt(12), "c").size());

        // When a document already carries a string _id, save returns that id unchanged instead of
        // generating one.
        assertEquals("a-1", service.save(new JSONObject("{\"_id\":\"a-1\",\"name\":\"valve\"}"), "c"));
        assertEquals("valve", service.find(Criteria.where("_id").is("a-1"), "c").get(0).get("name"));
    }

    @Test
    void saveArrayReturnsStringIdsInOrder() {
        JSONArray ids = saveThree();
        assertEquals(3, ids.length());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, service.findOne(ids.getString(i), "c").get("n"));
        }
        assertEquals(3, service.findByIds(ids, "c").length());
    }

    @Test
    void updateByIdCountsOnlyChangedDocuments() {
        String id = saveThree().getString(0);
        assertEquals(1L, service.update(id, new JSONObject("{\"k\":\"z\",\"m\":5}"), "c"));
        // Setting k to the value it already holds changes nothing, so the count is 0, which shows
        // the result counts modified documents rather than matched ones.
        assertEquals(0L, service.update(id, new JSONObject("{\"k\":\"z\"}"), "c"));
        Map document = service.findOne(id, "c");
        assertEquals("z", document.get("k"));
        assertEquals(5, document.get("m"));
        assertEquals(1, document.get("n"));
    }

    @Test
    void updateUnsetRemovesTheField() {
        String id = saveThree().getString(0);
        assertEquals(1L, service.updateUnset(id, "k", "c"));
        Map document = service.findOne(id, "c");
        assertFalse(document.containsKey("k"));
        assertEquals(1, document.get("n"));
    }

    @Test
    void updateByCriteriaChangesEveryMatch() {
        saveThree();
        // Only n=1 and n=2 have k "a", so two documents gain m.
        assertEquals(2L, service.update(Criteria.where("k").is("a"), new JSONObject("{\"m\":1}"), "c"));
        assertEquals(List.of(1, 2), names(service.find(Criteria.where("m").is(1), "c")));
    }

    @Test
    void removesDeleteWhatTheyNameAndCount() {
        JSONArray ids = saveThree();
        service.save(new JSONObject("{\"n\":4,\"k\":\"b\"}"), "c");
        assertEquals(1L, service.removeOne(ids.getString(0), "c"));
        assertEquals(1L, service.removeByIds(new JSONArray().put(ids.get(1)), "c"));
        // After removing the first two saved documents, only n=3 and n=4 remain.
        assertEquals(List.of(3, 4), names(service.find(new Query(), "c")));
        // Both remaining documents have k "b", so the remove counts 2 and leaves the collection
        // empty.
        assertEquals(2L, service.remove(Criteria.where("k").is("b"), "c"));
        assertTrue(service.find(new Query(), "c").isEmpty());
    }

    @Test
    void findOneGivesHexIdOrNull() {
        String id = saveThree().getString(0);
        assertEquals(id, service.findOne(id, "c").get("_id"));
        assertNull(service.findOne("000000000000000000000000", "c"));
        // Save accepted "a-1" as an explicit id, but findOne rejects a string that is not in hex
        // form and throws.
        assertThrows(IllegalArgumentException.class, () -> service.findOne("a-1", "c"));
    }

    @Test
    void findsGiveMatchesWithStringIds() {
        JSONArray ids = saveThree();
        JSONArray found = service.findByIds(new JSONArray().put(ids.get(2)), "c");
        assertEquals(1, found.length());
        // The _id in the result equals the string id that save returned.
        assertEquals(ids.get(2), found.getJSONObject(0).get("_id"));

        List<Map> byCriteria = service.find(Criteria.where("k").is("a"), "c");
        assertEquals(List.of(1, 2), names(byCriteria));
        assertEquals(ids.get(0), byCriteria.get(0).get("_id"));
        assertEquals(List.of(3), names(service.find(new Query(Criteria.where("n").gt(2)), "c")));
    }

    @Test
    void aggregateSumsPerGroup() {
        saveThree();
        JSONArray totals = service.aggregate(Aggregation.newAggregation(
                Aggregation.group("k").sum("n").as("total"), Aggregation.sort(Sort.by("_id"))), "c");
        assertEquals(2, totals.length());
        assertEquals("a", totals.getJSONObject(0).get("_id"));
        assertEquals(3, totals.getJSONObject(0).getInt("total"));
        assertEquals(3, totals.getJSONObject(1).getInt("total"));
    }
}
