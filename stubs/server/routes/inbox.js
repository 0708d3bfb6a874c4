// Stand-in account server: the account's inbox feed (sealed records kept by key).
'use strict';

module.exports = (app) => {
  const { db, HttpError } = app;
  const inboxOf = (account) => (account.inbox = account.inbox || { items: {}, imported: false });

  // Newest first; the cursor is the `at` of the last record of a page.
  app.route('GET', '/v1/zenmerex/inbox', ({ account, query }) => {
    const before = query.has('before') ? Number(query.get('before')) : Infinity;
    const limit = Math.max(1, Math.min(Number(query.get('limit') || 100), 500));
    const all = Object.values(inboxOf(account).items).filter((i) => i.at < before).sort((a, b) => b.at - a.at);
    const items = all.slice(0, limit);
    return { items, nextCursor: all.length > limit ? String(items[items.length - 1].at) : null };
  });

  app.route('POST', '/v1/zenmerex/inbox', ({ account, body }) => {
    const inbox = inboxOf(account);
    const items = Array.isArray(body.items) ? body.items : [];
    if (items.some((i) => typeof i.key !== 'string' || typeof i.at !== 'number' || !i.body)) throw new HttpError(400, 'invalid-items');
    if (body.importOnce && inbox.imported) return { items: [], skipped: true };
    if (body.importOnce) inbox.imported = true;
    const out = items.map((i) => (inbox.items[i.key] = Object.assign(inbox.items[i.key] || {}, i)));
    app.save();
    app.update(account.id, { t: 'inbox', items: out, removed: [] });
    return { items: out, skipped: false };
  });

  app.route('POST', '/v1/zenmerex/inbox/changes', ({ account, body }) => {
    const inbox = inboxOf(account);
    const out = [];
    for (const c of Array.isArray(body.changes) ? body.changes : []) {
      const item = inbox.items[c.key];
      if (!item) continue;
      if (c.read && !item.readAt) item.readAt = Date.now();
      if (c.resolved) Object.assign(item, { outcome: c.resolved.outcome, resolvedAt: Date.now() });
      if (typeof c.snoozedUntil === 'number') item.snoozedUntil = c.snoozedUntil;
      out.push(item);
    }
    app.save();
    if (out.length) app.update(account.id, { t: 'inbox', items: out, removed: [] });
    return { items: out };
  });
};
