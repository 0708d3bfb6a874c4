// Routes of the stand-in server that a computer's node uses (the node stand-in is stubs/node/):
// GET /health, which the app and the node probe, and the device link by which the node's CLI
// signs in: the CLI asks with its X25519 public key (POST /v1/auth/request {publicKey,
// supportsV2}), a signed-in app answers with the account key sealed to it (POST
// /v1/auth/response {publicKey, response}), and the CLI's next ask gets {state: "authorized",
// token, response}. GET /v1/auth/request/status?publicKey= -> {status, supportsV2}.
'use strict';

module.exports = (app) => {
  const db = app.db;
  db.linkRequests = db.linkRequests || {}; // publicKey -> {publicKey, supportsV2, createdAt, accountId?, response?, token?}

  app.route('GET', '/health', () => ({ status: 'ok' }), true);

  app.route('POST', '/v1/auth/request', ({ body }) => {
    if (!body.publicKey) throw new app.HttpError(400, 'invalid-request');
    const r = db.linkRequests[body.publicKey] ||
      (db.linkRequests[body.publicKey] = { publicKey: body.publicKey, supportsV2: !!body.supportsV2, createdAt: Date.now() });
    app.save();
    if (!r.accountId) return { state: 'requested' };
    if (!r.token) { r.token = app.newToken(r.accountId); app.save(); }
    return { state: 'authorized', token: r.token, response: r.response };
  }, true);

  app.route('GET', '/v1/auth/request/status', ({ query }) => {
    const r = db.linkRequests[query.get('publicKey')];
    if (!r) return { status: 'not_found', supportsV2: false };
    return { status: r.accountId ? 'authorized' : 'pending', supportsV2: r.supportsV2 };
  }, true);

  app.route('POST', '/v1/auth/response', ({ account, body }) => {
    const r = db.linkRequests[body.publicKey];
    if (!r) throw new app.HttpError(404, 'not-found');
    if (r.accountId) throw new app.HttpError(409, 'already-authorized');
    r.accountId = account.id;
    r.response = body.response;
    app.save();
    return { success: true };
  });
};
