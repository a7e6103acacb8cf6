create table orders (
    id text primary key,
    placed_at integer
);

create table order_items (
    order_id text references orders(id),
    item text
);
