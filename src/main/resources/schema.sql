-- Schema of the Batch Processor (PostgreSQL). Loading it again changes nothing.

-- Batch processor queue: one row per message for a node ('*' = every node, a topic message).
create table if not exists batch_proc_queue (
    message_seq_no bigserial primary key,
    node_id        text not null,
    cluster        text not null,
    created        timestamptz not null default now(),
    properties     jsonb not null default '{}'
);

-- A new row wakes the forwarders of its node: channel batch_proc_invoke or batch_proc_post, payload the node id.
create or replace function batch_proc_queue_notify() returns trigger language plpgsql as $$
begin
    perform pg_notify(case when lower(new.properties->>'execution_mode') = 'invoke' then 'batch_proc_invoke' else 'batch_proc_post' end,
                      new.node_id);
    return null;
end $$;

create or replace trigger batch_proc_queue_notify after insert on batch_proc_queue
    for each row execute function batch_proc_queue_notify();

-- What each node has forwarded.
create table if not exists batch_proc_queue_sent (
    node_id        text not null,
    message_seq_no bigint not null,
    primary key (node_id, message_seq_no)
);

create table if not exists connect_node (
    node_id   text primary key,
    cluster   text not null,
    heartbeat timestamptz not null,
    node_load double precision
);

-- Application messages: state Released, Finished, Failed or Suspended.
create table if not exists application_message (
    application_message_id bigserial primary key,
    queue                  text not null,
    state                  text not null,
    body                   text,
    error_text             text
);

-- Configuration instances (groups MESSAGE_QUEUES and CONNECTOR_READERS) and their parameters.
create table if not exists config_instance (
    group_name    text not null,
    instance_name text not null,
    instance_type text,
    primary key (group_name, instance_name)
);

create table if not exists config_instance_param (
    group_name      text not null,
    instance_name   text not null,
    parameter_name  text not null,
    parameter_value text,
    primary key (group_name, instance_name, parameter_name),
    foreign key (group_name, instance_name) references config_instance on delete cascade
);

create or replace view message_queue as
    select instance_name as queue,
           max(parameter_value) filter (where parameter_name = 'EXECUTION_MODE') as execution_mode,
           max(parameter_value) filter (where parameter_name = 'THREAD_COUNT')::int as thread_count,
           max(parameter_value) filter (where parameter_name = 'STOP_QUEUE') as stop_queue
    from config_instance_param where group_name = 'MESSAGE_QUEUES' group by instance_name;

-- Property groups (LOGGING, IFS) as text.
create table if not exists jsf_property (
    property_group text primary key,
    properties     text
);

-- Files listed by the Connect Readers.
create table if not exists reader_queue (
    reader_message_id bigserial primary key,
    reader_name       text not null,
    file_name         text not null,
    unique (reader_name, file_name)
);

create table if not exists application_message_stat (
    application_message_id bigint not null,
    stat_type              text not null,
    category               text,
    started                timestamptz not null,
    duration_ms            bigint not null
);
