package com.e1c.g5.rt.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the platform's HTTP headers: ordered, names compared without case, several values a
 * name.
 */
public final class HttpHeaders implements IHttpHeaders
{
    private final List<HttpHeaderEntry> entries = new ArrayList<>();

    public void add(String name, Object value)
    {
        entries.add(new HttpHeaderEntry(name, String.valueOf(value)));
    }

    public void add(String name, Iterable<?> values)
    {
        for (Object value : values)
        {
            add(name, value);
        }
    }

    public void add(IHttpHeaders headers)
    {
        for (HttpHeaderEntry entry : headers)
        {
            entries.add(entry);
        }
    }

    /**
     * Replaces all values of the name; a null value only removes them.
     */
    public void set(String name, Object value)
    {
        remove(name);
        if (value != null)
        {
            add(name, value);
        }
    }

    public void set(String name, Iterable<?> values)
    {
        remove(name);
        add(name, values);
    }

    /**
     * Replaces the values of every name that the given headers hold.
     */
    public void set(IHttpHeaders headers)
    {
        for (HttpHeaderEntry entry : headers)
        {
            remove(entry.getName());
        }
        add(headers);
    }

    public void remove(String name)
    {
        entries.removeIf(entry -> entry.getName().equalsIgnoreCase(name));
    }

    public void clear()
    {
        entries.clear();
    }

    /**
     * @return the first value of the name, or null
     */
    public String get(String name)
    {
        List<String> values = getAll(name);
        return values.isEmpty() ? null : values.get(0);
    }

    public List<String> getAll(String name)
    {
        List<String> values = new ArrayList<>();
        for (HttpHeaderEntry entry : entries)
        {
            if (entry.getName().equalsIgnoreCase(name))
            {
                values.add(entry.getValue());
            }
        }
        return values;
    }

    public boolean contains(String name)
    {
        return get(name) != null;
    }

    @Override
    public Iterator<HttpHeaderEntry> iterator()
    {
        return Collections.unmodifiableList(entries).iterator();
    }

    @Override
    public HttpContentType contentType()
    {
        String value = get("Content-Type");
        return value == null ? null : new HttpContentType(value);
    }
}
