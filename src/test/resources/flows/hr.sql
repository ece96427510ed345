-- Test copy of the sample tables (catalog "hr"); each table is dropped first so a run starts afresh.
drop table if exists emp;
drop table if exists dept;
drop table if exists codes;
drop table if exists emp2;
drop table if exists emp_copy;
create table emp(id int, name varchar(20), deptid int, salary int, sex varchar(2));
create table dept(id int, dname varchar(20));
create table codes(code varchar(5), label varchar(20));
create table emp2(id int, name varchar(20), deptid int, salary int, sex varchar(2));
create table emp_copy(id int primary key, name varchar(20), salary int);
insert into emp values(1,'Ann',10,1500,'0'),(2,'Bob',20,900,'1'),(3,'Cid',10,1200,'1');
insert into dept values(10,'Sales'),(20,'IT');
insert into codes values('0','female'),('1','male');
insert into emp2 values(1,'Ann',10,1500,'0'),(4,'Dan',20,800,'1');
